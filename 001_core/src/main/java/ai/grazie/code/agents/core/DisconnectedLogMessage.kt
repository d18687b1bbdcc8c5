/*
 * Formats the session-terminated log line with the uuid's text in square brackets on each call.
 */
package ai.grazie.code.agents.core

import ai.grazie.utils.mpp.UUID

internal class DisconnectedLogMessage(private val uuid: UUID) : () -> String {
    override fun invoke(): String = "Session terminated: [${uuid.text}]"
}
