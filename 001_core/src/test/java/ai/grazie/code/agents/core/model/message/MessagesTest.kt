/*
 * Checks that engine and environment messages round-trip through kotlinx.serialization JSON with a
 * "type" discriminator. A test-only TextContent subclass is registered polymorphically so that the
 * abstract action content can be encoded. Each message is encoded to an exact string and decoded
 * back to an equal value.
 */
package ai.grazie.code.agents.core.model.message

import ai.grazie.code.agents.core.model.AIAgentServiceError
import ai.grazie.utils.mpp.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import kotlin.test.Test
import kotlin.test.assertEquals

class MessagesTest {
    @Serializable
    @SerialName("TEXT")
    data class TextContent(val text: String) : AIAgentsEngineMessageContent()

    /**
     * Without this module the content of AIAgentsEngineAction has no serializer for TextContent,
     * and encoding fails. Its SerialName "TEXT" becomes the nested "type" value.
     */
    private val json = Json {
        serializersModule = SerializersModule {
            polymorphic(AIAgentsEngineMessageContent::class) { subclass(TextContent::class) }
        }
    }
    private val session = UUID("session-1")

    @Test
    fun `engine and environment messages encode with their type and decode back equal`() {
        val engineMessages = mapOf<AIAgentsEngineMessage, String>(
            AIAgentsEngineAction(session, TextContent("run")) to
                    """{"type":"ACTION","sessionUuid":"session-1","content":{"type":"TEXT","text":"run"}}""",
            AIAgentsEngineError(session, AIAgentServiceError("boom")) to
                    """{"type":"ERROR","sessionUuid":"session-1","error":{"message":"boom"}}""",
        )
        // Comparing whole strings also fixes the key order: type first, then sessionUuid, then the
        // payload.
        for ((message, expected) in engineMessages) {
            assertEquals(expected, json.encodeToString(AIAgentsEngineMessage.serializer(), message))
            assertEquals(message, json.decodeFromString(AIAgentsEngineMessage.serializer(), expected))
        }

        val environmentError: AIAgentsEnvironmentMessage = AIAgentsEnvironmentError(session, AIAgentServiceError("lost"))
        val encoded = json.encodeToString(AIAgentsEnvironmentMessage.serializer(), environmentError)
        // The environment error has the same "ERROR" discriminator and the same shape as the
        // engine error; only the base serializer differs.
        assertEquals("""{"type":"ERROR","sessionUuid":"session-1","error":{"message":"lost"}}""", encoded)
        assertEquals(environmentError, json.decodeFromString(AIAgentsEnvironmentMessage.serializer(), encoded))
    }
}
