package ai.grazie.code.agents.core.engine

/**
 * An engine that runs AI agents; the environment messages are typed by it.
 */
public interface AIAgentsEngine<T : AIAgentsEngine<T>>
