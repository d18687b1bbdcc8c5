package ai.grazie.code.agents.core.model

import kotlinx.serialization.Serializable

/**
 * An error reported by the engine or the environment of an agent session.
 */
@Serializable
public data class AIAgentServiceError(val message: String)
