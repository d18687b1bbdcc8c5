/*
 * Runs the daemon manager against a real process: start, reuse, a restart after the process is
 * killed from outside, and stop. A second test uses a shell script that never reports that it is
 * running, and checks that the start fails and that every process the script spawned exits. The
 * last test checks the kill command built from the state's pids, without running it.
 */
package ai.grazie.code.agents.ideformer.daemon

import ai.grazie.code.agents.ideformer.connection.IdeFormerClientConnectionConfig
import ai.grazie.code.agents.ideformer.executable.ideFormerExecutableResourcePath
import io.ktor.http.URLProtocol
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class IdeFormerDaemonManagerTest {
    /**
     * Reads the state under the manager's lock, so a read does not overlap an update by the
     * manager.
     */
    private suspend fun IdeFormerDaemonManager.state() = stateManager.withStateLockResult { it to it }

    private fun isAlive(pid: Long?) = ProcessHandle.of(pid!!).map { it.isAlive }.orElse(false)

    @Test
    fun `starts the stand-in, reuses it, restarts it on the same port after it dies, and stops it`(@TempDir dir: Path) = runBlocking {
        // The short health-check interval lets the restart happen well within the timeout, and the
        // start delay of 700 ms is what the timing assertion below measures.
        val config = IdeFormerDaemonConfig("stub", cacheDir = dir, healthCheckIntervalMillis = 200, startCheckDelayMillis = 700, logFile = dir.resolve("daemon.log"))
        val manager = IdeFormerDaemonManager(config)

        val (connection, startTime) = measureTimedValue { manager.startServiceIfNotRunning() }
        assertTrue(startTime >= 700.milliseconds, "the start waits by startCheckDelayMillis")
        val started = manager.state()
        assertEquals(IdeFormerClientConnectionConfig(URLProtocol.HTTP, "127.0.0.1", started.serverPort!!), connection)

        // A second call while the process is alive returns the same connection and leaves the
        // state unchanged.
        assertEquals(connection, manager.startServiceIfNotRunning())
        assertEquals(started, manager.state())

        ProcessHandle.of(started.processPid!!).get().apply { destroyForcibly() }.onExit().join()
        // Polls every 100 ms, for at most 10 seconds, until the state shows a new pid that the
        // manager also reports as running.
        val restarted = withTimeout(10_000) {
            var state = manager.state()
            while (state.processPid == started.processPid || !manager.isServiceRunning(state)) {
                delay(100)
                state = manager.state()
            }
            state
        }
        assertNotEquals(started.processPid, restarted.processPid)
        // The restart reuses the stored server port, so the connection returned at start still
        // matches.
        assertEquals(started.serverPort, restarted.serverPort)

        manager.stopService()
        ProcessHandle.of(restarted.processPid!!).ifPresent { it.onExit().join() }
        assertFalse(isAlive(restarted.processPid))
        // Stopping resets the state to its defaults, and the log file holds the pid line of the
        // restarted process.
        assertEquals(IdeFormerDaemonState(), manager.state())
        assertContains(config.logFile!!.readText(), "INFO: IdeFormer daemon process started with pid ${restarted.processPid}")
    }

    @Test
    fun `a stand-in that never prints its running line fails the start after the retries, and it and its server are killed`(@TempDir dir: Path) {
        val silent = dir.resolve(ideFormerExecutableResourcePath(IdeFormerDaemonConfig.ideFormerIdentifier("silent")))
        val pids = dir.resolve("pids")
        // The script ignores SIGTERM, starts a background sleep, prints that pid in the server
        // line, and records its own pid and the sleep's pid; it never prints a running line.
        silent.createParentDirectories().writeText("#!/bin/sh\ntrap '' TERM\nsleep 30 &\necho \"Started server process [\$!]\"\necho \$\$ \$! >> $pids\nexec sleep 30\n")
        silent.toFile().setExecutable(true)
        val config = IdeFormerDaemonConfig("silent", cacheDir = dir, resourcesDir = dir, startTimeoutMillis = 200, startCheckDelayMillis = 50)

        val error = assertFailsWith<IllegalStateException> {
            runBlocking { IdeFormerDaemonManager(config).startServiceIfNotRunning() }
        }
        assertContains(error.message!!, "did not start successfully")
        // Both processes ignore SIGTERM and would run for 30 seconds, so an exit within the
        // 20-second wait means the manager killed them with force.
        for (pid in pids.readText().split(Regex("\\s+")).filter(String::isNotEmpty)) {
            ProcessHandle.of(pid.toLong()).ifPresent { it.onExit().get(20, TimeUnit.SECONDS) }
        }
    }

    @Test
    fun `the stop command is kill or taskkill for the state's pids, with the forced flag`() {
        val manager = IdeFormerDaemonManager(IdeFormerDaemonConfig("stub", cacheDir = Path("unused")))
        val state = IdeFormerDaemonState(processPid = 100, serverProcessPid = 200)

        // Without force, kill gets every pid that is set; with force, -SIGKILL is added, and a
        // null processPid is left out. With no pid set, the call throws.
        assertEquals(listOf("kill", "100", "200"), manager.ideFormerStopCommand(state, forced = false))
        assertEquals(listOf("kill", "-SIGKILL", "200"), manager.ideFormerStopCommand(IdeFormerDaemonState(serverProcessPid = 200), forced = true))
        assertFailsWith<IllegalStateException> { manager.ideFormerStopCommand(IdeFormerDaemonState(), forced = false) }

        // os.name is read when the command is built, so changing it selects the taskkill form;
        // finally restores it for later tests.
        val osName = System.getProperty("os.name")
        try {
            System.setProperty("os.name", "Windows 11")
            assertEquals(listOf("taskkill", "/pid", "100", "/pid", "200", "/f"), manager.ideFormerStopCommand(state, forced = true))
        } finally {
            System.setProperty("os.name", osName)
        }
    }
}
