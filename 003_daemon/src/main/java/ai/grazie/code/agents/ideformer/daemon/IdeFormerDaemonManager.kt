/*
 * Runs a local server process and keeps it available on a localhost port. Every state read or
 * change goes through stateManager.withStateLockResult, whose lambda returns a pair: the state to
 * keep and the result to hand back. startServiceIfNotRunning checks /health first, starts the
 * executable with exponential-backoff retries if the check fails, and then launches a periodic
 * health check that restarts the process when a check fails. Stopping sends a plain kill or
 * taskkill first and escalates to a forced one if either recorded pid stays alive.
 */
package ai.grazie.code.agents.ideformer.daemon

import ai.grazie.code.agents.ideformer.connection.IdeFormerClientConnectionConfig
import ai.grazie.code.exec.model.DeviceOS
import ai.grazie.utils.mpp.MPPLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLProtocol
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.jetbrains.annotations.VisibleForTesting

/**
 * The httpClient is used only for the /health probes in isServiceRunning.
 */
class IdeFormerDaemonManager(
    private val config: IdeFormerDaemonConfig,
    private val httpClient: HttpClient = HttpClient(CIO)
) {
    private val logger: MPPLogger = IdeFormerDaemonManagerLogger(config)

    /**
     * SupervisorJob keeps a failure in one launched coroutine (the health loop or an output
     * reader) from cancelling the others in this scope.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    @VisibleForTesting
    internal val stateManager = IdeFormerDaemonStateManager()
    /**
     * At most one health-check loop runs at a time, because startHealthCheckJob returns early
     * while this job is active.
     */
    private var healthCheckJob: Job? = null

    private val ideFormerExecutableResolver =
        IdeFormerExecutableResolver(config, this::class.java.classLoader)
    /**
     * Because this is a getter, resolve() runs again on each access rather than being cached.
     */
    private val ideFormerExecutable: Path get() = ideFormerExecutableResolver.resolve()

    /**
     * Constructs the command to run the resolved IdeFormer executable
     */
    private fun ideFormerRunCommand(): List<String> = listOf(
        ideFormerExecutable.toAbsolutePath().toString()
    )

    /**
     * Both recorded pids are stopped together. For example, pids 100 and 200 with forced=true give
     * ["kill","-SIGKILL","100","200"] on Unix-likes and
     * ["taskkill","/pid","100","/pid","200","/f"] on Windows. The method throws when neither pid
     * is set or the OS is UNKNOWN.
     */
    @VisibleForTesting
    internal fun ideFormerStopCommand(state: IdeFormerDaemonState, forced: Boolean): List<String> {
        val pids = listOfNotNull(state.processPid, state.serverProcessPid)
            .map(Long::toString)

        if (pids.isEmpty()) {
            throw IllegalStateException("No running IdeFormer process pids to stop")
        }

        return when (IdeFormerDaemonConfig.os) {
            DeviceOS.MAC_OS,
            DeviceOS.LINUX,
            DeviceOS.UNIX -> buildList {
                add("kill")
                if (forced) add("-SIGKILL")
                addAll(pids)
            }

            DeviceOS.WINDOWS -> buildList {
                add("taskkill")
                addAll(pids.flatMap { listOf("/pid", it) })
                if (forced) add("/f")
            }

            DeviceOS.UNKNOWN -> throw UnsupportedOperationException("Unsupported and unknown OS")
        }
    }

    /**
     * Binding to port 0 makes the OS pick a free port. The socket is closed on return, which
     * leaves the port unbound so the daemon can take it.
     */
    private fun findFreePort(): Int {
        ServerSocket(0).use { socket ->
            return socket.localPort
        }
    }

    /**
     * This returns false when no port is recorded, when the request throws (for example,
     * connection refused) or when the status is anything but 200.
     */
    @VisibleForTesting
    internal suspend fun isServiceRunning(state: IdeFormerDaemonState): Boolean {
        val port = state.serverPort ?: return false

        return runCatching {
            httpClient.get("http://127.0.0.1:$port/health").status == HttpStatusCode.OK
        }.getOrElse { false }
    }

    /**
     * Each check runs under the state lock, so a restart cannot interleave with
     * startServiceIfNotRunning or stopService. If tryStopService or the restart throws, the
     * exception ends this job, and no further checks run.
     */
    private fun startHealthCheckJob() {
        if (config.healthCheckIntervalMillis <= 0) return
        if (healthCheckJob?.isActive == true) return
        healthCheckJob = coroutineScope.launch {
            while (isActive) {
                delay(config.healthCheckIntervalMillis)

                stateManager.withStateLockResult {
                    val port = it.serverPort

                    if (port == null) {
                        logger.warning { "IdeFormer daemon server port is unknown, stopping health checks" }
                        // cancel() marks this loop's job cancelled, and the loop then stops at its
                        // next isActive check or delay.
                        cancel()
                        return@withStateLockResult it to Unit
                    }

                    if (isServiceRunning(it)) {
                        return@withStateLockResult it to Unit
                    }

                    logger.warning { "IdeFormer daemon health check failed, restarting the daemon" }
                    tryStopService(it)
                    // The restart reuses the same port, so clients that already hold the
                    // connection config keep working.
                    startServiceWithBackoff(it, port) to Unit
                }
            }
        }
    }

    /**
     * The parent pid and port are passed through the environment. Success requires both the
     * readiness line and a positive server pid seen on stdout within startTimeoutMillis.
     */
    private suspend fun tryStartService(state: IdeFormerDaemonState, port: Int): IdeFormerDaemonState {
        val startTimestamp = TimeSource.Monotonic.markNow()
        val command = ideFormerRunCommand()
        val processBuilder = ProcessBuilder(command)
        val currentPid = ProcessHandle.current().pid()
        processBuilder.environment()["IDEFORMER_PORT"] = port.toString()
        processBuilder.environment()["IDEFORMER_PARENT_PID"] = currentPid.toString()
        processBuilder.environment()["IDEFORMER_SIMPLE_LOGGING"] = "True"

        config.logFile?.let {
            processBuilder.environment()["IDEFORMER_LOG_FILE_PATH"] = it.toAbsolutePath().toString()
        }

        config.workingDir?.let { processBuilder.directory(it.toFile()) }
        val process = processBuilder.start()

        logger.info { "IdeFormer daemon process started with pid ${process.pid()}" }
        val daemonStartedState = state.copy(processPid = process.pid())

        // A value of -1 means the server pid has not been seen yet. Any value of 0 or less counts
        // as missing.
        val serverPid = AtomicLong(-1)
        val ideFormerStarted = AtomicBoolean(false)

        // Watches the daemon output for the startup indicator and the server process pid
        coroutineScope.launch(Dispatchers.IO) {
            process.inputReader().forEachLine { nextLine ->
                if (nextLine.contains(IDE_FORMER_RUNNING_INDICATOR)) {
                    logger.info { "IdeFormer daemon started in ${startTimestamp.elapsedNow()}" }
                    ideFormerStarted.set(true)
                }
                // A line such as "Started server process [4321]" sets serverPid to 4321.
                IDE_FORMER_SERVER_PID_MESSAGE_PATTERN
                    .find(nextLine)
                    ?.let { serverPid.set(it.groupValues[1].toLong()) }
            }
        }
        // Draining stderr keeps the child from blocking on a full pipe, and it also surfaces the
        // child's errors in the log.
        coroutineScope.launch(Dispatchers.IO) {
            process.errorReader().forEachLine { nextLine ->
                logger.info { nextLine }
            }
        }

        // The loop polls every startCheckDelayMillis until both flags are satisfied.
        try {
            withTimeout(config.startTimeoutMillis) {
                while (!ideFormerStarted.get() || serverPid.get() <= 0) {
                    delay(config.startCheckDelayMillis)
                }
            }
        } catch (e: TimeoutCancellationException) {
            logger.error(e) { "Timed out waiting for the IdeFormer daemon to start" }

            val startError = when {
                !ideFormerStarted.get() -> "IdeFormer daemon did not start successfully"
                serverPid.get() <= 0 -> "IdeFormer daemon started, but could not find child server process PID"
                else -> null
            }

            if (startError != null) {
                logger.error { startError }
                tryStopService(daemonStartedState.copy(serverProcessPid = serverPid.get().takeIf { it > 0 }))
                throw IllegalStateException(startError)
            }

            // This is reached only when both values arrived between the timeout and the checks
            // above.
            return daemonStartedState.copy(serverProcessPid = serverPid.get(), serverPort = port)
        } catch (e: Throwable) {
            val startError = when {
                !ideFormerStarted.get() -> "IdeFormer daemon did not start successfully"
                serverPid.get() <= 0 -> "IdeFormer daemon started, but could not find child server process PID"
                else -> null
            }

            if (startError != null) {
                logger.error { startError }
                tryStopService(daemonStartedState.copy(serverProcessPid = serverPid.get().takeIf { it > 0 }))
                throw IllegalStateException(startError)
            } else {
                throw e
            }
        }

        // After a normal exit from withTimeout, the loop condition guarantees that both values are
        // present, so startError is null here.
        val startError = when {
            !ideFormerStarted.get() -> "IdeFormer daemon did not start successfully"
            serverPid.get() <= 0 -> "IdeFormer daemon started, but could not find child server process PID"
            else -> null
        }

        if (startError != null) {
            logger.error { startError }
            tryStopService(daemonStartedState)
            throw IllegalStateException(startError)
        }

        return daemonStartedState.copy(serverProcessPid = serverPid.get(), serverPort = port)
    }

    /**
     * The plain stop command gets 5 s to exit. Liveness is then polled 4 times at 300 ms
     * intervals, about 1.2 s in total, and a pid with no ProcessHandle counts as exited. The
     * method returns an empty state, clearing the pids and port.
     */
    private suspend fun tryStopService(state: IdeFormerDaemonState): IdeFormerDaemonState {
        logger.info { "Stopping IdeFormer daemon..." }
        val stopProcess = ProcessBuilder(ideFormerStopCommand(state, forced = false)).start()

        if (stopProcess
                .waitFor(IDE_FORMER_SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        ) {
            repeat(IDE_FORMER_SHUTDOWN_POLLING_ATTEMPTS) {
                delay(IDE_FORMER_SHUTDOWN_POLLING_INTERVAL_MILLIS)
                if (listOfNotNull(state.processPid, state.serverProcessPid).none { ProcessHandle.of(it).map(ProcessHandle::isAlive).orElse(false) }) {
                    return IdeFormerDaemonState()
                }
            }
        }

        logger.warning { "IdeFormer daemon did not stop gracefully, killing it" }

        // The forced path returns an empty state once the kill command exits within 5 s, without
        // re-checking liveness.
        val killProcess = ProcessBuilder(ideFormerStopCommand(state, forced = true)).start()

        if (killProcess.waitFor(IDE_FORMER_SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
            return IdeFormerDaemonState()
        }

        throw IllegalStateException("IdeFormer daemon did not exit gracefully and could not be killed")
    }

    /**
     * There are up to 4 attempts, with waits of 300, 600 and 1200 ms between them. When the last
     * attempt fails, its exception is rethrown. Only Exception subclasses are retried.
     */
    private suspend fun startServiceWithBackoff(state: IdeFormerDaemonState, port: Int): IdeFormerDaemonState {
        var retryDelay = IDE_FORMER_STARTUP_INTERVAL_MILLIS
        repeat(IDE_FORMER_STARTUP_ATTEMPTS) { attempt ->
            val attemptStr = "attempt ${attempt + 1}"
            try {
                logger.info { "Attempting to start service... ($attemptStr)" }
                val serviceState = tryStartService(state, port)
                logger.info { "Service started successfully on $attemptStr" }
                return serviceState
            } catch (e: Exception) {
                logger.error(e) { "Service start failed on $attemptStr: ${e.message}" }
                if (attempt + 1 >= IDE_FORMER_STARTUP_ATTEMPTS) {
                    logger.error { "Max retry attempts reached. Could not start the service." }
                    throw e
                }
                logger.info { "Retrying after ${retryDelay.milliseconds.inWholeSeconds} seconds..." }
                delay(retryDelay)
                retryDelay *= 2 // exponential backoff
            }
        }
        throw IllegalStateException("Service start failed after backoff retries")
    }

    suspend fun startServiceIfNotRunning(): IdeFormerClientConnectionConfig {
        return stateManager.withStateLockResult {
            val runningState = if (isServiceRunning(it)) {
                logger.info { "IdeFormer daemon is already running: $it" }
                it
            } else {
                logger.info { "IdeFormer daemon is not running, starting it..." }
                // A previously recorded port is reused when the server stopped responding, so the
                // address stays stable across restarts.
                val port = it.serverPort ?: findFreePort()
                startServiceWithBackoff(it, port)
            }

            // The health check is started on both branches, which covers a server that was already
            // running before this manager began checking it.
            startHealthCheckJob()

            runningState to
                    IdeFormerClientConnectionConfig(
                        protocol = URLProtocol.HTTP,
                        host = "127.0.0.1",
                        port = runningState.serverPort!!
                    )
        }
    }

    /**
     * With gracefully=true, the method waits two minutes before taking the lock. If the health
     * probe fails at that point, the state is kept and no stop command is sent.
     */
    suspend fun stopService(gracefully: Boolean = false) {
        if (gracefully) {
            delay(IDE_FORMER_GRACEFUL_SHUTDOWN_MILLIS)
        }

        stateManager.withStateLockResult {
            val newState = if (!isServiceRunning(it)) {
                it
            } else {
                tryStopService(it)
            }

            newState to Unit
        }
    }

    companion object {
        /**
         * This is the stdout text that marks the server as ready to accept requests.
         */
        private const val IDE_FORMER_RUNNING_INDICATOR = "(Press CTRL+C to quit)"

        // Matches the output line that reports the server process pid
        private val IDE_FORMER_SERVER_PID_MESSAGE_PATTERN = Regex("""Started server process \[(\d+)]""")

        private val IDE_FORMER_GRACEFUL_SHUTDOWN_MILLIS = 2.minutes.inWholeMilliseconds

        /**
         * This timeout bounds each wait for the kill or taskkill command to exit, not the daemon
         * itself.
         */
        private val IDE_FORMER_SHUTDOWN_TIMEOUT_MILLIS = 5.seconds.inWholeMilliseconds
        private const val IDE_FORMER_STARTUP_ATTEMPTS = 4
        private const val IDE_FORMER_STARTUP_INTERVAL_MILLIS = 300L
        private const val IDE_FORMER_SHUTDOWN_POLLING_ATTEMPTS = 4
        private const val IDE_FORMER_SHUTDOWN_POLLING_INTERVAL_MILLIS = 300L
    }
}
