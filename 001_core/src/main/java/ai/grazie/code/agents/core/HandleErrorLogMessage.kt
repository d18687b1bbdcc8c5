package ai.grazie.code.agents.core

/**
 * Singleton function object that returns the same server-error log text on every call.
 */
internal object HandleErrorLogMessage : () -> String {
    override fun invoke(): String = "Execution exception reported by server!"
}
