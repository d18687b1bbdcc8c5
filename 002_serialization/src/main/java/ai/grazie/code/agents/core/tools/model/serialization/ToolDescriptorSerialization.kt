package ai.grazie.code.agents.core.tools.model.serialization

import ai.grazie.code.agents.core.tools.model.ToolDescriptor
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The descriptors as one JSON array, in the order given.
 */
public fun serializeToJsonString(toolsDescriptor: List<ToolDescriptor>): String = Json.encodeToString(toolsDescriptor)
