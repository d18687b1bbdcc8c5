package ai.grazie.code.agents.core

/**
 * Singleton function object that returns the same final-result processing log text on every call.
 */
internal object TerminationProcessingLogMessage : () -> String {
    override fun invoke(): String = "Finished execution chain, processing final result..."
}
