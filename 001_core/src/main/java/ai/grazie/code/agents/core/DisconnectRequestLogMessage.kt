/*
 * Builds the termination-request log text on each call, putting the uuid's text inside square
 * brackets.
 */
package ai.grazie.code.agents.core

import ai.grazie.utils.mpp.UUID

internal class DisconnectRequestLogMessage(private val uuid: UUID) : () -> String {
    override fun invoke(): String = "Requesting termination of session: [${uuid.text}]"
}
