package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID

import kotlinx.serialization.Serializable

/**
 * Represents an action, an error or a termination message of the AI agents engine.
 *
 * This sealed interface serves as a common type for all engine messages
 * in the AI agent system.
 *
 * @property sessionUuid The unique identifier for the agent service session
 *                       that this message belongs to.
 */
@Serializable
public sealed interface AIAgentsEngineMessage {
  /**
   * The unique identifier for the agent service session that this message belongs to.
   */
  public val sessionUuid: UUID
}
