package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

/**
 * Base type for messages in an AI agent service-level environment.
 */
@Serializable
sealed interface AIAgentsEnvironmentMessage
