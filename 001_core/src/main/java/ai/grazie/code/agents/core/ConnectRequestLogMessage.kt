/*
 * Supplies a constant session-creation log text each time it is invoked.
 */
package ai.grazie.code.agents.core

internal object ConnectRequestLogMessage : () -> String {
    override fun invoke(): String = "Requesting creation of new session..."
}
