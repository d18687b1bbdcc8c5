/*
 * Checks how ToolParameterValue kinds map to JSON. Each kind encodes as a bare value with no type
 * wrapper, and arrays nest. An ArrayValue decodes back to the matching kinds, while the base
 * ToolParameterValue serializer is expected to refuse to decode.
 */
package ai.grazie.code.agents.core.tools.model.serialization

import ai.grazie.code.agents.core.tools.model.serialization.ToolParameterValue.ArrayValue
import ai.grazie.code.agents.core.tools.model.serialization.ToolParameterValue.BoolValue
import ai.grazie.code.agents.core.tools.model.serialization.ToolParameterValue.EnumValue
import ai.grazie.code.agents.core.tools.model.serialization.ToolParameterValue.FloatValue
import ai.grazie.code.agents.core.tools.model.serialization.ToolParameterValue.IntValue
import ai.grazie.code.agents.core.tools.model.serialization.ToolParameterValue.StringValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ToolParameterValueTest {
    /**
     * An empty array inside another covers both nesting and the empty case.
     */
    private val nested = ArrayValue(listOf(IntValue(2), ArrayValue(emptyList())))

    @Test
    fun `each kind encodes as its bare JSON value`() {
        val expected = mapOf(
            StringValue("a") to "\"a\"",
            IntValue(1) to "1",
            FloatValue(1.5f) to "1.5",
            BoolValue(true) to "true",
            EnumValue("RED") to "\"RED\"",
            ArrayValue(listOf(StringValue("a"), EnumValue("RED"), nested)) to """["a","RED",[2,[]]]""",
        )
        for ((value, json) in expected) {
            assertEquals(json, Json.encodeToString(ToolParameterValue.serializer(), value))
        }
    }

    @Test
    fun `an array decodes from the tool arguments or their text back to the same kinds, and the interface serializer refuses`() {
        // The number 1 decodes to IntValue and 1.5 to FloatValue, and decoding the JsonElement or
        // its text must give equal results.
        val args = Json.parseToJsonElement("""{"items":["a",1,1.5,true,[2,[]]]}""").jsonObject

        assertEquals(
            ArrayValue(listOf(StringValue("a"), IntValue(1), FloatValue(1.5f), BoolValue(true), nested)),
            Json.decodeFromJsonElement(ArrayValue.serializer(), args["items"]!!)
        )
        assertEquals(Json.decodeFromJsonElement(ArrayValue.serializer(), args["items"]!!), Json.decodeFromString(ArrayValue.serializer(), args["items"].toString()))
        // Only ArrayValue.serializer decodes; the base serializer is expected to throw
        // IllegalStateException, even for a plain string.
        assertFailsWith<IllegalStateException> { Json.decodeFromString(ToolParameterValue.serializer(), "\"a\"") }
    }
}
