// Stand-in for the maker's helper library, which no registry serves: only the members this project calls.
package ai.grazie.utils.mpp

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

public object LoggerFactory

/**
 * A logger named after [kClass] that hands its messages on to java.util.logging.
 */
public fun LoggerFactory.create(kClass: KClass<*>): MPPLogger = JulLogger(Logger.getLogger(kClass.java.name))

private class JulLogger(private val logger: Logger) : MPPLogger {
    override val debugEnabled: Boolean get() = logger.isLoggable(Level.FINE)

    override fun info(message: () -> String) = log(Level.INFO, null, message)

    override fun warning(message: () -> String) = log(Level.WARNING, null, message)

    override fun debug(message: () -> String) = log(Level.FINE, null, message)

    override fun error(message: () -> String) = log(Level.SEVERE, null, message)

    override fun error(e: Throwable, message: () -> String) = log(Level.SEVERE, e, message)

    // Names the logger, not this class, as the source of each record.
    private fun log(level: Level, e: Throwable?, message: () -> String) = logger.logp(level, logger.name, null, e, message)
}
