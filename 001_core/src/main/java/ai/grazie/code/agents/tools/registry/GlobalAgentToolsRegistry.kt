package ai.grazie.code.agents.tools.registry

import ai.grazie.code.agents.core.tools.model.ToolDescriptor

/**
 * Registry of the tool sets that agents share.
 */
public object GlobalAgentToolsRegistry {
    /**
     * A set of tools, handed in by the caller.
     */
    public interface Tools {
        public fun getTools(): List<ToolDescriptor>
    }
}
