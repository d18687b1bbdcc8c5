package ai.grazie.code.agents.core.tool

import kotlinx.serialization.json.JsonObject

/**
 * [StatelessTool] interface represents a tool that does not contain any contextual data.
 */
public interface StatelessTool {
    /**
     * Builder.tool wraps this in a Tool that ignores the registry context.
     */
    public suspend fun execute(args: JsonObject): String
}
