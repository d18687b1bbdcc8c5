/*
 * Checks the executable names for each OS and architecture, the MD5 helper, and the downloader
 * against a local JDK HttpServer. The server records each requested path, so the tests can count
 * downloads. A file on disk with the right checksum is reused without a request, one that differs
 * is fetched again, and a checksum mismatch fails without leaving a file.
 */
package ai.grazie.code.agents.ideformer.executable

import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceOS
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.absolute
import kotlin.io.path.exists
import kotlin.io.path.isExecutable
import kotlin.io.path.readBytes
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class IdeFormerExecutableTest {
    private val identifier = IdeFormerExecutableIdentifier("1.0", DeviceOS.LINUX, DeviceArchitecture.X86_64)
    private val body = "#!/bin/sh\necho ideformer\n".toByteArray()
    /**
     * The expected checksum is computed from the served body, so a clean download matches it.
     */
    private val checksum = calculateMD5Checksum(body.inputStream())
    private val requestedPaths = mutableListOf<String>()
    /**
     * Port 0 lets the OS choose a free port, which is read back from server.address; the context
     * serves the body for any path under /files/.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/files/") { exchange ->
            synchronized(requestedPaths) { requestedPaths += exchange.requestURI.path }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * The file name is appended to this URL, as the /files/ path recorded below shows.
     */
    private val downloader = IdeFormerExecutableDownloader("http://127.0.0.1:${server.address.port}/files/")

    @AfterTest
    fun stopServer() = server.stop(0)

    @Test
    fun `executable names and resource paths for each OS and architecture, and the MD5 checksum of a stream`() {
        // Names combine the version, OS and architecture; only Windows gets .exe, and X86_64 is
        // written x86.
        val names = mapOf(
            IdeFormerExecutableIdentifier("1.2", DeviceOS.WINDOWS, DeviceArchitecture.X86_64) to "ideformer-1.2-win_x86.exe",
            IdeFormerExecutableIdentifier("1.2", DeviceOS.MAC_OS, DeviceArchitecture.ARM_64) to "ideformer-1.2-mac_arm64",
            IdeFormerExecutableIdentifier("1.2", DeviceOS.LINUX, DeviceArchitecture.X86_64) to "ideformer-1.2-linux_x86",
            IdeFormerExecutableIdentifier("1.2", DeviceOS.UNIX, DeviceArchitecture.ARM_64) to "ideformer-1.2-unix_arm64",
        )
        for ((id, name) in names) {
            assertEquals(name, ideFormerExecutableName(id))
            assertEquals("ideformer-executable/$name", ideFormerExecutableResourcePath(id))
        }
        // An UNKNOWN OS or architecture has no name and throws UnsupportedOperationException.
        assertFailsWith<UnsupportedOperationException> {
            ideFormerExecutableName(IdeFormerExecutableIdentifier("1.2", DeviceOS.UNKNOWN, DeviceArchitecture.X86_64))
        }
        assertFailsWith<UnsupportedOperationException> {
            ideFormerExecutableName(IdeFormerExecutableIdentifier("1.2", DeviceOS.LINUX, DeviceArchitecture.UNKNOWN))
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", calculateMD5Checksum("abc".byteInputStream()))
    }

    @Test
    fun `downloads the executable, keeps a file whose checksum matches and replaces one that differs`(@TempDir dir: Path) = runBlocking {
        val path = downloader.download(dir, identifier, checksum)

        // The file is placed at the resource path under the target directory, returned as an
        // absolute path, and made executable.
        assertEquals(dir.resolve("ideformer-executable/ideformer-1.0-linux_x86").absolute(), path)
        assertContentEquals(body, path.readBytes())
        assertTrue(path.isExecutable())
        assertEquals(listOf("/files/ideformer-1.0-linux_x86"), requestedPaths)

        // The checksum on disk matches, so no second request is made.
        assertEquals(path, downloader.download(dir, identifier, checksum))
        assertEquals(1, requestedPaths.size)

        // New content gives a different checksum, so the next call fetches the file again.
        path.writeText("corrupted")
        downloader.download(dir, identifier, checksum)
        assertContentEquals(body, path.readBytes())
        assertEquals(2, requestedPaths.size)
    }

    @Test
    fun `a chunked response with no Content-Length downloads too`(@TempDir dir: Path) = runBlocking {
        server.createContext("/chunked/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(body) }
        }
        val path = IdeFormerExecutableDownloader("http://127.0.0.1:${server.address.port}/chunked/").download(dir, identifier, checksum)
        assertContentEquals(body, path.readBytes())
    }

    @Test
    fun `a download with another checksum fails and leaves no file, and a repository URL needs its trailing slash`(@TempDir dir: Path) {
        // A checksum that differs from the body's fails with IllegalStateException, and no file is
        // left at the resource path.
        assertFailsWith<IllegalStateException> { runBlocking { downloader.download(dir, identifier, "0".repeat(32)) } }
        assertFalse(dir.resolve(ideFormerExecutableResourcePath(identifier)).exists())

        // A repository URL without a trailing slash is refused when the downloader is created.
        assertFailsWith<IllegalArgumentException> { IdeFormerExecutableDownloader("http://127.0.0.1:${server.address.port}/files") }
    }
}
