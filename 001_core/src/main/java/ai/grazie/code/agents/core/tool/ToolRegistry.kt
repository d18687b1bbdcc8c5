package ai.grazie.code.agents.core.tool

import ai.grazie.code.agents.core.exception.ToolNotRegisteredException
import ai.grazie.code.agents.core.model.tools.ToolDescriptorProvider
import ai.grazie.code.agents.core.tools.model.ToolDescriptor
import ai.grazie.code.agents.core.tools.model.serialization.serializeToJsonString
import kotlinx.serialization.json.JsonObject

/**
 * The tool registry takes responsibility for providing the implementation for an [AIAgent].
 *
 * @param context the context that tools operate within
 * @param registry the tool registered for the specified context by unique names
 *
 * @throws ToolNotRegisteredException when the registry does not contain a tool with a requested [name]
 * passed [getTool] invocation.
 */
public class ToolRegistry<Context>(
    public val context: Context,
    internal val registry: Map<String, Tool<Context>>,
    internal val toolsDescriptor: List<ToolDescriptor>,
) {
    /**
     * Throws ToolNotRegisteredException rather than returning null for an unknown name.
     */
    public fun getTool(name: String): Tool<Context> = registry[name] ?: throw ToolNotRegisteredException(name)

    /**
     * Always passes this registry's own context, whatever the caller holds.
     */
    public suspend fun executeTool(name: String, args: JsonObject): String = getTool(name).execute(context, args)

    public companion object {
        // Not literally empty: build still registers the tools-list tool, so the registry holds
        // "__tools_list__".
        public fun <Context> empty(initialContext: Context): ToolRegistry<Context> {
            return create(initialContext, emptyList()) {}
        }

        public fun <Context> create(
            initialContext: Context,
            toolsDescriptor: List<ToolDescriptor>,
            toolsListName: String = "__tools_list__",
            builderAction: Builder<Context>.() -> Unit
        ): ToolRegistry<Context> {
            return with(Builder<Context>(toolsDescriptor, toolsListName)) {
                builderAction()

                // The map handed over is the builder's own map, not a copy.
                ToolRegistry(initialContext, build().tools, toolsDescriptor)
            }
        }
    }

    /**
     * Build [ToolRegistry] with tools that should be registered for an agent.
     */
    public class Builder<Context>(
        public val toolsDescriptor: List<ToolDescriptor>,
        public val toolsListName: String = "__tools_list__"
    ) {
        internal val tools: MutableMap<String, Tool<Context>> = mutableMapOf()

        /**
         * Inline registering new tool
         *
         * Example usage:
         * ```
         * tool(
         *     ("tool_name" to object : Tool<Context> {
         *         override suspend fun execute(context: Context, args: JsonObject): String {
         *             ...
         *         }
         *     })
         * )
         * ```
         *
         * @param provider Function to get the pair of [String] name and instance of [Tool] implementation
         */
        public inline fun tool(provider: () -> Pair<String, Tool<Context>>) {
            // The provider runs once, immediately, during this call.
            val (name, impl) = provider()

            tool(name, impl)
        }

        /**
         * Register a tool
         *
         * @param name Name of the tool
         * @param tool Implementation of tool
         */
        public fun tool(name: String, tool: Tool<Context>) {
            // A later registration under the same name replaces the earlier one.
            tools[name] = tool
        }

        /**
         * Register a tool
         *
         * @param name Name of the tool
         * @param tool Implementation of tool
         */
        public fun tool(name: String, tool: StatelessTool) {
            tools[name] = object : Tool<Context> {
                override suspend fun execute(context: Context, args: JsonObject): String = tool.execute(args)
            }
        }

        /**
         * Requires the described and implemented name sets to match exactly. Duplicate descriptor
         * names collapse into one. When both sets are off, only the missing tools are reported.
         */
        private fun verifyTools() {
            val describedTools = toolsDescriptor.map { it.name }.toSet()
            val implementedTools = tools.keys.toSet()

            val missingTools = describedTools - implementedTools
            if (missingTools.isNotEmpty()) {
                error(buildString {
                    append("Expected tools : ")
                    append(describedTools.joinToString())
                    append(" to be implemented. ")
                    append("Missing tools: ")
                    append(missingTools.joinToString())
                })
            }

            val unexpectedTools = implementedTools - describedTools
            if (unexpectedTools.isNotEmpty()) {
                error(buildString {
                    append("Expected only the following tools : ")
                    append(describedTools.joinToString())
                    append(" to be implemented. ")
                    append("Unexpected tools: ")
                    append(unexpectedTools.joinToString())
                })
            }
        }

        /**
         * Register a tool that would handle output of defined [ToolDescriptor]
         */
        public fun build(): Builder<Context> {
            verifyTools()
            // Registered after verification so it is not counted as unexpected. A second build
            // call would fail verification unless toolsListName is also described. Any described
            // tool with that name is overwritten.
            tool(toolsListName, object : Tool<Context> {
                override suspend fun execute(context: Context, args: JsonObject): String =
                    serializeToJsonString(toolsDescriptor)
            })
            return this
        }
    }
}

public fun multiStageToolRegistry(builderAction: MultiStageToolRegistry.Builder.() -> Unit): MultiStageToolRegistry =
    MultiStageToolRegistry.create(builderAction)

/**
 * Builds a registry holding exactly one stage, StagedToolRegistry.DEFAULT_STAGE, so single-stage
 * callers still get a MultiStageToolRegistry.
 */
public fun <Context> singleStageToolRegistry(
    definedToolsProvider: ToolDescriptorProvider,
    initialContext: Context,
    toolsListName: String = "__tools_list__",
    builderAction: ToolRegistry.Builder<Context>.() -> Unit
): MultiStageToolRegistry {
    return multiStageToolRegistry {
        stage(
            StagedToolRegistry.DEFAULT_STAGE,
            initialContext,
            definedToolsProvider.getToolDescriptors(),
            toolsListName,
            builderAction
        )
    }
}

/**
 * Same as singleStageToolRegistry, with Unit as the stage context.
 */
public fun singleStageStatelessToolRegistry(
    definedToolsProvider: ToolDescriptorProvider,
    toolsListName: String = "__tools_list__",
    builderAction: ToolRegistry.Builder<Unit>.() -> Unit
): MultiStageToolRegistry {
    return multiStageToolRegistry {
        stage(
            StagedToolRegistry.DEFAULT_STAGE,
            Unit,
            definedToolsProvider.getToolDescriptors(),
            toolsListName,
            builderAction
        )
    }
}

/**
 * Available only on Unit-context builders; registers the tool under name exactly as tool() does.
 */
public fun ToolRegistry.Builder<Unit>.statelessTool(name: String, tool: StatelessTool) {
    this.tool(name, tool)
}
