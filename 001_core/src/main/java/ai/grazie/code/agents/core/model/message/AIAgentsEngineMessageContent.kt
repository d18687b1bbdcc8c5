package ai.grazie.code.agents.core.model.message

import kotlinx.serialization.Serializable

/**
 * Content of an [AIAgentsEngineAction]. The engine defines the concrete content, so it is
 * serialized polymorphically: register its subclasses in the Json's serializers module.
 */
@Serializable
public abstract class AIAgentsEngineMessageContent
