package ai.grazie.code.agents.core

/**
 * Singleton function object that returns the same action-handling log text on every call.
 */
internal object HandleActionLogMessage : () -> String {
    override fun invoke(): String = "Handling action sent by server..."
}
