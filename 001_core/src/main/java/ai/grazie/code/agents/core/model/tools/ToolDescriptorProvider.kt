/*
 * Defines how an agent obtains its tool descriptors, with factories that wrap either a
 * caller-supplied list or a GlobalAgentToolsRegistry.Tools instance. Because the interface is
 * sealed, its implementations are limited to this module and package.
 */
package ai.grazie.code.agents.core.model.tools

import ai.grazie.code.agents.core.tools.model.ToolDescriptor
import ai.grazie.code.agents.tools.registry.GlobalAgentToolsRegistry

/**
 * Supplies the [ToolDescriptor]s available to an agent.
 */
public sealed interface ToolDescriptorProvider {
    public fun getToolDescriptors(): List<ToolDescriptor>

    public companion object {

        // Both static overloads only warn at compile time, so existing callers still build, and
        // the message points them toward fromRegistry.
        @Deprecated(
            level = DeprecationLevel.WARNING,
            message = "Defining tool descriptors in code is good for fast experiments, but for production purposes this method is not recommended. " +
                    "Please, contribute to `GlobalAgentToolsRegistry.Tools` here: https://repo.example/agents/tree/main/code-agents/code-agents-tools-registry and then feel free to use `fromRegistry` method."
        )
        public fun static(tools: List<ToolDescriptor>): ToolDescriptorProvider =
            StaticToolDescriptorProvider(tools)

        @Deprecated(
            level = DeprecationLevel.WARNING,
            message = "Defining tool descriptors in code is good for fast experiments, but for production purposes this method is not recommended. " +
                    "Please, contribute to `GlobalAgentToolsRegistry.Tools` here: https://repo.example/agents/tree/main/code-agents/code-agents-tools-registry" +
                    "and then feel free to use `fromRegistry` method."
        )
        // Delegates to the list overload, so either form yields a StaticToolDescriptorProvider
        // over the given descriptors.
        public fun static(vararg tools: ToolDescriptor): ToolDescriptorProvider =
            static(tools.toList())

        // Not deprecated; the resulting provider reads the registry each time descriptors are
        // requested.
        public fun fromRegistry(registryTools: GlobalAgentToolsRegistry.Tools): ToolDescriptorProvider =
            GlobalRegistryToolDescriptorProvider(registryTools)
    }
}
