/*
 * Holds the daemon's process IDs and server port as a serializable value, each null when unknown,
 * and checks them on construction.
 */
package ai.grazie.code.agents.ideformer.daemon

import kotlinx.serialization.Serializable

@Serializable
internal data class IdeFormerDaemonState(
    val processPid: Long? = null,
    val serverProcessPid: Long? = null,
    val serverPort: Int? = null
) {
    /**
     * Zero or negative values fail with IllegalArgumentException; null always passes.
     */
    init {
        if (processPid != null) require(processPid > 0) { "process PID must be positive or null" }
        if (serverProcessPid != null) require(serverProcessPid > 0) { "server process PID must be positive or null" }
        if (serverPort != null) require(serverPort > 0) { "server port must be positive or null" }
    }
}
