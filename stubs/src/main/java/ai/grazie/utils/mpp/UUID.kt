// Stand-in for the maker's helper library, which no registry serves: only the members this project calls.
package ai.grazie.utils.mpp

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Session id, serialized as its [text].
 */
@Serializable(with = UUID.Serializer::class)
public data class UUID(val text: String) {
    public object Serializer : KSerializer<UUID> {
        override val descriptor = PrimitiveSerialDescriptor("ai.grazie.utils.mpp.UUID", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: UUID): Unit = encoder.encodeString(value.text)

        override fun deserialize(decoder: Decoder): UUID = UUID(decoder.decodeString())
    }
}
