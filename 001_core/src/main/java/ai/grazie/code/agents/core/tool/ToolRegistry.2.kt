package ai.grazie.code.agents.core.tool

import ai.grazie.code.agents.core.model.tools.ToolDescriptorProvider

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
            definedToolsProvider.toolDescriptors,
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
            definedToolsProvider.toolDescriptors,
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
