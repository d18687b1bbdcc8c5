package ai.grazie.code.agents.core.model.message

import ai.grazie.code.agents.core.model.AIAgentServiceError
import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents an AI agent service-level error message.
 *
 * @property sessionUuid The universally unique identifier of the session.
 * @property error The error that occurred.
 */
@Serializable
@SerialName("ERROR")
data class AIAgentsEnvironmentError(
    val sessionUuid: UUID,
    val error: AIAgentServiceError,
) : AIAgentsEnvironmentMessage
