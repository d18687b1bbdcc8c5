/*
 * Serves a fixed descriptor list given at construction and returns that same list on every call.
 */
package ai.grazie.code.agents.core.model.tools

import ai.grazie.code.agents.core.tools.model.ToolDescriptor

internal class StaticToolDescriptorProvider(private val tools: List<ToolDescriptor>) :
    ToolDescriptorProvider {
    override fun getToolDescriptors(): List<ToolDescriptor> = tools
}
