package ai.grazie.code.agents.core.model.message

import ai.grazie.code.agents.core.engine.AIAgentsEngine
import kotlinx.serialization.Serializable

/**
 * Represents an AI agent service-level notification message
 * for the initialization phase of a session.
 */
@Serializable
abstract class AIAgentsEnvironmentInitialize<AgenticEngineType : AIAgentsEngine<AgenticEngineType>> : 
    AIAgentsEnvironmentMessage {
    
    /**
     * The initialization message content.
     */
    abstract val content: AIAgentsEnvironmentInitializeMessageContent<AgenticEngineType>
}
