package ai.grazie.code.agents.core.tool

import ai.grazie.code.agents.core.tools.model.ToolDescriptor

/**
 * Class representing collection of stages for AI agents. Used to build staged AI agent server.
 */
public interface StagedToolRegistry {
    public fun findStageByName(stageName: String): ToolRegistry<*>

    /**
     * Returns null when no stage registers the tool.
     */
    public fun findStageByTool(toolName: String): String?

    public fun listToolsForAllStages(): Map<String, List<ToolDescriptor>>

    public companion object {
        public val STAGE_PARAM: String = "label"
        public val DEFAULT_STAGE: String = "default"
    }
}
