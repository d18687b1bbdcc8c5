/*
 * Serves an agent's tool descriptors straight from a GlobalAgentToolsRegistry.Tools instance,
 * reading its getTools() list on every call.
 */
package ai.grazie.code.agents.core.model.tools

import ai.grazie.code.agents.core.tools.model.ToolDescriptor
import ai.grazie.code.agents.tools.registry.GlobalAgentToolsRegistry

internal class GlobalRegistryToolDescriptorProvider(private val registryTools: GlobalAgentToolsRegistry.Tools) :
    ToolDescriptorProvider {
    override fun getToolDescriptors(): List<ToolDescriptor> = registryTools.getTools()
}
