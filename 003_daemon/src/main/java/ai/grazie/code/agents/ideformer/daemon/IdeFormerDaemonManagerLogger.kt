/*
 * Wraps the named logger so that each message can also go to an optional log file. Every level
 * goes through toFile, which builds the text once, appends it with a level prefix, and gives the
 * delegate a lambda over the text already built.
 */
package ai.grazie.code.agents.ideformer.daemon

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

/**
 * Logs through [LoggerFactory] and, when [IdeFormerDaemonConfig.logFile] is set, also appends each
 * message to that file.
 */
internal class IdeFormerDaemonManagerLogger(private val config: IdeFormerDaemonConfig) : MPPLogger {
    private val logger = LoggerFactory.create(IdeFormerDaemonManager::class)

    override val debugEnabled: Boolean get() = logger.debugEnabled

    override fun info(message: () -> String) = logger.info(toFile("INFO", message))

    override fun warning(message: () -> String) = logger.warning(toFile("WARNING", message))

    override fun debug(message: () -> String) = logger.debug(toFile("DEBUG", message))

    override fun error(message: () -> String) = logger.error(toFile("ERROR", message))

    override fun error(e: Throwable, message: () -> String) = logger.error(e, toFile("ERROR", message))

    /**
     * The caller's lambda runs here even when the delegate skips the level, so debug lines always
     * reach the file. Returning { text } keeps the delegate from building the message a second
     * time.
     */
    private fun toFile(level: String, message: () -> String): () -> String {
        val text = message()
        config.logFile?.toFile()?.appendText("$level: $text\n")
        return { text }
    }
}
