/*
 * Models tool parameter values as a sealed family of single-value wrappers plus a recursive array,
 * each with a hand-written serializer that writes the bare value with no type tag. So IntValue(3)
 * becomes 3, and an ArrayValue of IntValue(1) and StringValue("a") becomes [1,"a"]. The top-level
 * serializer only picks the subtype's serializer when writing and refuses to read. Reading works
 * only through ArrayValue, which takes each array element as a JSON tree and guesses its subtype
 * by trying the element serializers in a fixed order.
 */
package ai.grazie.code.agents.core.tools.model.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement

/**
 * Value of a tool parameter.
 */
@Serializable(with = ToolParameterValue.Serializer::class)
public sealed interface ToolParameterValue {
    /**
     * Polymorphic serializer for [ToolParameterValue].
     * Only serialization is supported.
     */
    public object Serializer : KSerializer<ToolParameterValue> {
        /**
         * Declared as a STRING primitive whatever the subtype; the shape actually written is
         * chosen per subtype in serialize, not by this descriptor.
         */
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ToolParameterValue", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: ToolParameterValue) {
            // The when is exhaustive over the sealed subtypes, so adding a subtype needs a new
            // branch here. Each branch hands the same encoder to the subtype's own serializer,
            // which writes a bare value.
            when (value) {
                is BoolValue -> BoolValue.serializer().serialize(encoder, value)
                is EnumValue -> EnumValue.serializer().serialize(encoder, value)
                is FloatValue -> FloatValue.serializer().serialize(encoder, value)
                is IntValue -> IntValue.serializer().serialize(encoder, value)
                is StringValue -> StringValue.serializer().serialize(encoder, value)
                is ArrayValue -> ArrayValue.serializer().serialize(encoder, value)
            }
        }

        override fun deserialize(decoder: Decoder): ToolParameterValue {
            // error throws IllegalStateException, so decoding a lone ToolParameterValue, including
            // one held as a field of another class, always fails; only ArrayValue's deserialize
            // rebuilds values.
            error("unsupported polymorphism")
        }
    }

    /**
     * String type value.
     *
     * @property value String value.
     */
    @Serializable(with = StringValue.Serializer::class)
    public data class StringValue(val value: String) : ToolParameterValue {
        /**
         * Serializer for [StringValue].
         */
        public object Serializer : KSerializer<StringValue> {
            override val descriptor: SerialDescriptor =
                PrimitiveSerialDescriptor("StringValue", PrimitiveKind.STRING)

            /**
             * Writes only the raw string, the same form EnumValue uses, so the two look alike once
             * encoded.
             */
            override fun serialize(encoder: Encoder, value: StringValue) {
                encoder.encodeString(value.value)
            }

            override fun deserialize(decoder: Decoder): StringValue {
                return StringValue(decoder.decodeString())
            }
        }
    }

    /**
     * Integer type value.
     *
     * @property value Integer value.
     */
    @Serializable(with = IntValue.Serializer::class)
    public data class IntValue(val value: Int) : ToolParameterValue {
        /**
         * Serializer for [IntValue].
         */
        public object Serializer : KSerializer<IntValue> {
            override val descriptor: SerialDescriptor =
                PrimitiveSerialDescriptor("IntValue", PrimitiveKind.INT)

            override fun serialize(encoder: Encoder, value: IntValue) {
                encoder.encodeInt(value.value)
            }

            override fun deserialize(decoder: Decoder): IntValue {
                return IntValue(decoder.decodeInt())
            }
        }
    }

    /**
     * Number type value.
     *
     * @property value Number value.
     */
    @Serializable(with = FloatValue.Serializer::class)
    public data class FloatValue(val value: Float) : ToolParameterValue {
        /**
         * Serializer for [FloatValue].
         */
        public object Serializer : KSerializer<FloatValue> {
            override val descriptor: SerialDescriptor =
                PrimitiveSerialDescriptor("FloatValue", PrimitiveKind.FLOAT)

            override fun serialize(encoder: Encoder, value: FloatValue) {
                encoder.encodeFloat(value.value)
            }

            override fun deserialize(decoder: Decoder): FloatValue {
                return FloatValue(decoder.decodeFloat())
            }
        }
    }

    /**
     * Boolean type value.
     *
     * @property value Boolean value.
     */
    @Serializable(with = BoolValue.Serializer::class)
    public data class BoolValue(val value: Boolean) : ToolParameterValue {
        /**
         * Serializer for [BoolValue].
         */
        public object Serializer : KSerializer<BoolValue> {
            override val descriptor: SerialDescriptor =
                PrimitiveSerialDescriptor("BoolValue", PrimitiveKind.BOOLEAN)

            override fun serialize(encoder: Encoder, value: BoolValue) {
                encoder.encodeBoolean(value.value)
            }

            override fun deserialize(decoder: Decoder): BoolValue {
                return BoolValue(decoder.decodeBoolean())
            }
        }
    }

    /**
     * Enum type value.
     *
     * @property enumValue Serialized enum value.
     */
    @Serializable(with = EnumValue.Serializer::class)
    public data class EnumValue(
        val enumValue: String
    ) : ToolParameterValue {
        /**
         * Serializer for [EnumValue].
         */
        public object Serializer : KSerializer<EnumValue> {
            override val descriptor: SerialDescriptor =
                PrimitiveSerialDescriptor("EnumValue", PrimitiveKind.STRING)

            /**
             * Same raw-string form as StringValue. Inside ArrayValue's deserialize a JSON string
             * is claimed by StringValue first, so an EnumValue written here comes back as a
             * StringValue.
             */
            override fun serialize(encoder: Encoder, value: EnumValue) {
                encoder.encodeString(value.enumValue)
            }

            override fun deserialize(decoder: Decoder): EnumValue {
                return EnumValue(decoder.decodeString())
            }
        }
    }

    /**
     * Array value.
     *
     * @property items Array items.
     */
    @Serializable(with = ArrayValue.Serializer::class)
    public data class ArrayValue(val items: List<ToolParameterValue>) : ToolParameterValue {
        /**
         * Serializer for [ArrayValue].
         */
        public object Serializer : KSerializer<ArrayValue> {
            /**
             * Borrows the list descriptor so encoders and decoders treat this type as a
             * collection, making the output a JSON array rather than an object.
             */
            override val descriptor: SerialDescriptor =
                ListSerializer(ToolParameterValue.serializer()).descriptor

            /**
             * The order decides which subtype wins when several could read the same element.
             * StringValue comes before EnumValue, so EnumValue only gets what StringValue already
             * failed on. IntValue comes before FloatValue, so 2 becomes IntValue, while 2.5, which
             * decodeInt cannot read, falls through to FloatValue.
             */
            private val allPrimitiveSerializers = listOf(
                StringValue.Serializer,
                BoolValue.Serializer,
                IntValue.Serializer,
                FloatValue.Serializer,
                EnumValue.Serializer,
            )

            override fun serialize(encoder: Encoder, value: ArrayValue) {
                // The item count is passed as the collection size; for an empty list the loop
                // below does nothing and an empty array is written.
                val compositeEncoder = encoder.beginCollection(descriptor, value.items.size)
                // Each item goes through the serializer of its concrete subtype, and nested
                // ArrayValue items recurse into this same method.
                value.items.forEachIndexed { index, arrayItem ->
                    when (arrayItem) {
                        is ArrayValue -> {
                            compositeEncoder.encodeSerializableElement(descriptor, index, ArrayValue.Serializer, arrayItem)
                        }
                        is StringValue -> {
                            compositeEncoder.encodeSerializableElement(descriptor, index, StringValue.Serializer, arrayItem)
                        }
                        is IntValue -> {
                            compositeEncoder.encodeSerializableElement(descriptor, index, IntValue.Serializer, arrayItem)
                        }
                        is FloatValue -> {
                            compositeEncoder.encodeSerializableElement(descriptor, index, FloatValue.Serializer, arrayItem)
                        }
                        is BoolValue -> {
                            compositeEncoder.encodeSerializableElement(descriptor, index, BoolValue.Serializer, arrayItem)
                        }
                        is EnumValue -> {
                            compositeEncoder.encodeSerializableElement(descriptor, index, EnumValue.Serializer, arrayItem)
                        }
                    }
                }
                // Closes the collection opened by beginCollection.
                compositeEncoder.endStructure(descriptor)
            }

            override fun deserialize(decoder: Decoder): ArrayValue {
                // Opens the list, then reads elements until decodeElementIndex reports DECODE_DONE
                // or an element cannot be read.
                val input = decoder.beginStructure(descriptor)
                val elements = mutableListOf<ToolParameterValue>()

                // Each element is tried against every primitive serializer, then as a nested array;
                // decoding stops at the first element that none of them can read.
                for (index in 0 until Int.MAX_VALUE) {
                    // Only DECODE_DONE is checked; the returned index is not kept, and index
                    // counts the elements read so far.
                    if (input.decodeElementIndex(descriptor) == CompositeDecoder.DECODE_DONE) break
                    // Read once as JSON, so a rejected attempt consumes nothing that the next one needs.
                    val item = input.decodeSerializableElement(descriptor, index, JsonElement.serializer())
                    // Set when a primitive serializer accepts the element, so the nested-array
                    // attempt is skipped.
                    var isPrimitiveType = false

                    for (serializer in allPrimitiveSerializers) {
                        // Decoding from the tree goes through the parent Json instance, so its
                        // configuration applies. Any exception, including a failed cast when the
                        // decoder is not a JsonDecoder, turns into null and the next serializer is
                        // tried.
                        val element = runCatching {
                            (decoder as JsonDecoder).json.decodeFromJsonElement(serializer, item)
                        }.getOrNull()

                        if (element != null) {
                            elements.add(element)
                            isPrimitiveType = true
                            break
                        }
                    }

                    // A JSON array is turned down by every primitive serializer and lands here,
                    // recursing through a fresh tree decoder. For example [[1]] yields
                    // ArrayValue(listOf(ArrayValue(listOf(IntValue(1))))).
                    if (!isPrimitiveType) {
                        // Try to decode array as array element type
                        val element = runCatching {
                            (decoder as JsonDecoder).json.decodeFromJsonElement(ArrayValue.Serializer, item)
                        }.getOrNull()

                        if (element != null) {
                            elements.add(element)
                        }else{
                            // An element that is neither primitive nor array, such as a JSON
                            // object, ends decoding; it and every later element are left out of
                            // the result.
                            break
                        }
                    }
                }

                // Closes the list after the loop, whether the loop ended on DECODE_DONE or on an
                // element that could not be read.
                input.endStructure(descriptor)

                // Elements keep their input order; an empty JSON array gives an ArrayValue with an
                // empty list.
                return ArrayValue(elements)
            }
        }
    }
}
