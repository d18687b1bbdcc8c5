package ai.grazie.code.agents.core.tool

import kotlinx.serialization.json.JsonObject

/**
 * [Tool] interface represents a tool that the [AIAgent] can call to perform some operations
 * within an environment.
 *
 * All requested arguments are passed as a [JsonObject]. This means that the implementation of the [Tool]
 * interface must handle the parsing of the arguments.
 *
 * @param Context the context that the tool operates within
 */
public interface Tool<Context> {

    /**
     * A tool implementation that executes the logic of the tool.
     *
     * @param context the context that the tool operates within
     * @param args the arguments provided by the agent when calling the tool
     * @return the result of the tool execution as a string
     */
    public suspend fun execute(context: Context, args: JsonObject): String

}
