/*
 * Groups tool registries into named stages and maps every tool name to the one stage that owns it.
 * Callers fill a Builder inside create, which copies the collected stages and then derives the
 * reverse index. It rejects any tool name found in more than one stage. After that, lookups are
 * read-only: by stage name, by tool name, or as a listing of each stage's descriptors.
 */
package ai.grazie.code.agents.core.tool

import ai.grazie.code.agents.core.tools.model.ToolDescriptor

public class MultiStageToolRegistry private constructor(
    private val registry: Map<String, ToolRegistry<*>>,
    private val toolToStageNameIndex: Map<String, String>
) : StagedToolRegistry {

    /**
     * An unknown stage name throws IllegalStateException instead of returning null, unlike
     * findStageByTool.
     */
    override fun findStageByName(stageName: String): ToolRegistry<*> {
        return registry[stageName]
            ?: throw IllegalStateException("Stage $stageName is unknown to the server")
    }

    override fun findStageByTool(toolName: String): String? {
        return toolToStageNameIndex[toolName]
    }

    /**
     * Lists the declared descriptors per stage, not the tools-list tool that each stage also
     * registers.
     */
    override fun listToolsForAllStages(): Map<String, List<ToolDescriptor>> {
        return registry.mapValues { it.value.toolsDescriptor }
    }

    public companion object {
        public fun create(builderAction: Builder.() -> Unit): MultiStageToolRegistry {
            val builder = Builder()
            builderAction(builder)
            val registry = builder.build()
            val reverseIndex = mutableMapOf<String, String>()

            // The keys include each stage's tools-list tool, so two stages that share a
            // toolsListName also fail here. For example, a tool named read in stage a and then in
            // stage b fails with "defined both in b and a".
            registry.forEach { (stageName, tools) ->
                tools.registry.keys.forEach { tool ->
                    require(!reverseIndex.containsKey(tool)) {
                        "Tool names must be unique between stages. Tool $tool is defined both in $stageName and ${reverseIndex[tool]}"
                    }
                    reverseIndex[tool] = stageName
                }
            }

            return MultiStageToolRegistry(registry, reverseIndex)
        }
    }

    public class Builder {
        private val tools = mutableMapOf<String, ToolRegistry<*>>()

        public inline fun <Context> stage(
            name: String,
            initialContext: Context,
            toolsDescriptor: List<ToolDescriptor>,
            toolsListName: String = "__tools_list__",
            noinline builder: ToolRegistry.Builder<Context>.() -> Unit
        ) {
            stage(
                name,
                ToolRegistry.create(
                    initialContext = initialContext,
                    toolsDescriptor = toolsDescriptor,
                    toolsListName = toolsListName,
                    builderAction = builder
                )
            )
        }

        public inline fun statelessStage(
            name: String,
            toolsDescriptor: List<ToolDescriptor>,
            toolsListName: String = "__tools_list__",
            noinline builder: ToolRegistry.Builder<Unit>.() -> Unit
        ) {
            stage(
                name,
                ToolRegistry.create(
                    initialContext = Unit,
                    toolsDescriptor = toolsDescriptor,
                    toolsListName = toolsListName,
                    builderAction = builder
                )
            )
        }

        @PublishedApi
        internal fun stage(name: String, toolsForStage: ToolRegistry<*>) {
            // Adding a stage name again replaces the earlier registry.
            tools[name] = toolsForStage
        }

        @PublishedApi
        internal fun build(): Map<String, ToolRegistry<*>> = tools.toMap()
    }
}
