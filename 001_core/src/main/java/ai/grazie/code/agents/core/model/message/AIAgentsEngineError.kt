/*
 * Engine message that reports an AIAgentServiceError for one session; when serialized as the
 * sealed AIAgentsEngineMessage, its type discriminator is ERROR, not the class name.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.code.agents.core.model.AIAgentServiceError
import ai.grazie.utils.mpp.UUID

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ERROR")
public data class AIAgentsEngineError(
  override val sessionUuid: UUID,
  public val error: AIAgentServiceError,
) : AIAgentsEngineMessage
