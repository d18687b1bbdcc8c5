package ai.grazie.code.agents.ideformer.connection

import io.ktor.http.URLProtocol

/**
 * Where a client reaches the running IdeFormer server.
 */
data class IdeFormerClientConnectionConfig(
    val protocol: URLProtocol,
    val host: String,
    val port: Int,
)
