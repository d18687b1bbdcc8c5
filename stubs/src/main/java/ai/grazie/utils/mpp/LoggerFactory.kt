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

    override fun info(message: () -> String) = logger.log(Level.INFO, message)

    override fun warning(message: () -> String) = logger.log(Level.WARNING, message)

    override fun debug(message: () -> String) = logger.log(Level.FINE, message)

    override fun error(message: () -> String) = logger.log(Level.SEVERE, message)

    override fun error(e: Throwable, message: () -> String) = logger.log(Level.SEVERE, e, message)
}
