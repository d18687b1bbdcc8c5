// Stand-in for the maker's helper library, which no registry serves: only the members this project calls.
package ai.grazie.utils.mpp

/**
 * Logger whose messages are built only when their level is logged.
 */
public interface MPPLogger {
    public val debugEnabled: Boolean

    public fun info(message: () -> String)

    public fun warning(message: () -> String)

    public fun debug(message: () -> String)

    public fun error(message: () -> String)

    public fun error(e: Throwable, message: () -> String)
}
