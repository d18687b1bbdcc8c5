package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

/**
 * Represents the base content of any AI agent service-level message.
 */
@Serializable
sealed interface AIAgentsEnvironmentMessageContent {
    /**
     * The ID of the agent.
     */
    val agentId: String

    /**
     * The message content.
     */
    val message: String
}
