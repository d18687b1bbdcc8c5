/*
 * Prepends a fixed label to the stored result string, unchanged, each time it is invoked.
 */
package ai.grazie.code.agents.core

internal class FinalResultLogMessage(private val result: String) : () -> String {
    override fun invoke(): String = "Final result sent by server: $result"
}
