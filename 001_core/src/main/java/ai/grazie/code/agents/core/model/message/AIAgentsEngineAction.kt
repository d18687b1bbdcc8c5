/*
 * Engine message that carries content for one session; when serialized as the sealed
 * AIAgentsEngineMessage, its type discriminator is ACTION.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.utils.mpp.UUID

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ACTION")
public data class AIAgentsEngineAction(
  override val sessionUuid: UUID,
  public val content: AIAgentsEngineMessageContent,
) : AIAgentsEngineMessage
