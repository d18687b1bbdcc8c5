package ai.grazie.code.agents.core.model.message

import ai.grazie.code.agents.core.engine.AIAgentsEngine
import kotlinx.serialization.Serializable

/**
 * Represents the content of an initialization message in an AI agent service-level environment.
 *
 * @property agentId The ID of the agent.
 * @property message The message content for initialization.
 */
@Serializable
abstract class AIAgentsEnvironmentInitializeMessageContent<AgenticEngineType : AIAgentsEngine<AgenticEngineType>> :
    AIAgentsEnvironmentMessageContent {
    /**
     * The ID of the agent.
     */
    abstract override val agentId: String

    /**
     * The message content for initialization.
     */
    abstract override val message: String
}
