package ai.grazie.code.agents.core.tools.model

import kotlinx.serialization.Serializable

/**
 * Describes a tool that an agent can call; the registries match tools to descriptors by [name].
 */
@Serializable
public data class ToolDescriptor(val name: String)
