/*
 * Checks where the resolver finds the executable for a version. It first looks for a file under
 * resourcesDir, then for a copy extracted from a class-path jar into cacheDir, and otherwise
 * fails. Class loaders with a null parent keep the test's own class path out of the lookup.
 */
package ai.grazie.code.agents.ideformer.daemon

import ai.grazie.code.agents.ideformer.executable.ideFormerExecutableResourcePath
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.io.path.createParentDirectories
import kotlin.io.path.isExecutable
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class IdeFormerExecutableResolverTest {
    private val resourcePath = ideFormerExecutableResourcePath(IdeFormerDaemonConfig.ideFormerIdentifier("1.0"))
    /**
     * No URLs and no parent, so no class-path resource can be found.
     */
    private val emptyClassLoader = URLClassLoader(arrayOf(), null)

    @Test
    fun `finds the executable under resourcesDir and refuses a file that is not executable`(@TempDir dir: Path) {
        val executable = dir.resolve("resources").resolve(resourcePath).createParentDirectories()
        executable.writeText("#!/bin/sh\n")
        executable.toFile().setExecutable(true)
        val config = IdeFormerDaemonConfig("1.0", cacheDir = dir.resolve("cache"), resourcesDir = dir.resolve("resources"))
        val resolver = IdeFormerExecutableResolver(config, emptyClassLoader)

        // A file under resourcesDir is returned at its own path.
        assertEquals(executable, resolver.resolve())

        executable.toFile().setExecutable(false)
        // The execute permission is checked on every resolve, and a file without it fails with
        // IllegalArgumentException.
        assertContains(assertFailsWith<IllegalArgumentException> { resolver.resolve() }.message!!, "is not executable")
    }

    @Test
    fun `extracts the executable from a jar on the class path into cacheDir, replacing a cached copy that differs`(@TempDir dir: Path) {
        val content = "#!/bin/sh\necho ideformer\n".toByteArray()
        val jar = dir.resolve("executables.jar")
        JarOutputStream(jar.outputStream()).use {
            it.putNextEntry(JarEntry(resourcePath))
            it.write(content)
        }
        val config = IdeFormerDaemonConfig("1.0", cacheDir = dir.resolve("cache"))
        // The jar is the only class-path entry, so the resource can only come from it.
        val resolver = IdeFormerExecutableResolver(config, URLClassLoader(arrayOf(jar.toUri().toURL()), null))
        val cached = dir.resolve("cache").resolve(resourcePath)

        assertEquals(cached, resolver.resolve())
        assertContentEquals(content, cached.readBytes())
        assertTrue(cached.isExecutable())

        // A cached copy whose content differs is overwritten on the next resolve.
        cached.writeText("stale")
        resolver.resolve()
        assertContentEquals(content, cached.readBytes())
    }

    @Test
    fun `fails listing the places it tried when there is no executable`(@TempDir dir: Path) {
        val error = assertFailsWith<IllegalArgumentException> {
            IdeFormerExecutableResolver(IdeFormerDaemonConfig("1.0", cacheDir = dir), emptyClassLoader).resolve()
        }
        // The message lists each place tried; with no resourcesDir set, only the class-path
        // resource appears.
        assertContains(error.message!!, "tried: [Resources: $resourcePath]")
    }
}
