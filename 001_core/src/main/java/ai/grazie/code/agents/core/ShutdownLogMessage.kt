package ai.grazie.code.agents.core

import ai.grazie.utils.mpp.UUID

/**
 * Formats the finished-session log line on each call, with the uuid's text in square brackets.
 */
internal class ShutdownLogMessage(private val uuid: UUID) : () -> String {
    override fun invoke(): String = "Finished executing session: [${uuid.text}]"
}
