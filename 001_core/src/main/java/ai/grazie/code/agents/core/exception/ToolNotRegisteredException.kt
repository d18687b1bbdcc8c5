package ai.grazie.code.agents.core.exception

/**
 * Thrown when a registry is asked for a tool that it does not hold.
 */
public class ToolNotRegisteredException(name: String) : RuntimeException("Tool $name is not registered")
