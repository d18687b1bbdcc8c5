/*
 * Finds the ideformer executable for the configured version, OS and architecture, either under a
 * configured directory or among class-loader resources. On ARM-64 macOS or Windows it logs a
 * warning and falls back to the x86-64 build. A resource stored inside a jar is copied into the
 * cache directory and reused while its MD5 checksum matches. Each resolve() call clears and
 * refills the searched-locations list that its failure message reports, so calls on one instance
 * share that list.
 */
package ai.grazie.code.agents.ideformer.daemon

import ai.grazie.code.agents.ideformer.executable.IdeFormerExecutableIdentifier
import ai.grazie.code.agents.ideformer.executable.calculateMD5Checksum
import ai.grazie.code.agents.ideformer.executable.ideFormerExecutableResourcePath
import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceOS
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import java.net.URI
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.absolutePathString
import kotlin.io.path.createFile
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isExecutable
import kotlin.io.path.outputStream
import kotlin.io.path.toPath

/**
 * Resolves ideformer executable location, prefers path provided in [IdeFormerDaemonConfig],
 * then looks for shipped executable in resources of provided [resourcesClassLoader].
 */
class IdeFormerExecutableResolver(
    private val config: IdeFormerDaemonConfig,
    private val resourcesClassLoader: ClassLoader,
) {
    private val logger = LoggerFactory.create(IdeFormerExecutableResolver::class)
    /**
     * Filled by tryResolve with each location it checks, in order, and read only by the failure
     * message in resolve.
     */
    private val searchedLocationsMessages = mutableListOf<String>()

    /**
     * Resolves location of ideformer executable (see [IdeFormerExecutableResolver] kdoc for more details).
     */
    fun resolve(): Path {
        // Cleared first so the message lists only this call's attempts, for example both the
        // ARM-64 and the x86-64 location when the fallback runs.
        searchedLocationsMessages.clear()

        // The native architecture is tried first; only a null result on ARM-64 macOS or Windows
        // triggers the X86_64 retry, while ARM-64 Linux goes straight to null.
        val executable = tryResolve(config.version, IdeFormerDaemonConfig.os, IdeFormerDaemonConfig.architecture) ?:
        if (listOf(DeviceOS.MAC_OS, DeviceOS.WINDOWS).contains(IdeFormerDaemonConfig.os) && IdeFormerDaemonConfig.architecture == DeviceArchitecture.ARM_64) {
            logger.warning { resolvePathMessage }
            tryResolve(config.version, IdeFormerDaemonConfig.os, DeviceArchitecture.X86_64)
        } else {
            null
        }

        requireNotNull(executable) { "Can't find ideformer executable, tried: $searchedLocationsMessages" }
        // A file found in the provided directory without execute permission fails here rather than
        // at launch.
        require(executable.isExecutable()) { "ideformer executable is not executable: ${executable.absolutePathString()}" }
        logger.info { "Resolved ideformer executable: ${executable.absolutePathString()}" }
        return executable
    }

    private fun tryResolve(version: String, os: DeviceOS, arch: DeviceArchitecture): Path? {
        val identifier = IdeFormerExecutableIdentifier(version, os, arch)
        val executableResourcePath = ideFormerExecutableResourcePath(identifier)

        // When resourcesDir is set, class-loader resources are never consulted; a missing file
        // there reaches the final return null.
        if (config.resourcesDir != null) {
            val executablePath = config.resourcesDir.resolve(executableResourcePath)
            searchedLocationsMessages.add("Provided dir: ${executablePath.absolutePathString()}")
            if (executablePath.exists()) return executablePath
        } else {
            searchedLocationsMessages.add("Resources: $executableResourcePath")
            // A missing resource returns null so that resolve can still try the fallback
            // architecture.
            val resource = resourcesClassLoader.getResource(executableResourcePath) ?: return null
            // A jar entry cannot be run from inside the archive, so it is extracted; any other
            // scheme throws, which aborts resolve instead of falling back.
            return when (val scheme = resource.toURI().scheme) {
                // Resource lies unpacked on disk
                "file" -> resource.toURI().toPath()
                "jar" -> resolveJarResource(executableResourcePath, resource.toURI())
                else -> throw IllegalArgumentException("Unsupported URI scheme $scheme in URI ${resource.toURI()}")
            }
        }
        return null
    }

    private fun resolveJarResource(executableResourcePath: String, resourceUri: URI): Path {
        // The cache path mirrors the resource path, so each version, OS and architecture gets its
        // own cached file.
        val cachedExecutable = config.cacheDir.resolve(executableResourcePath)
        val cachedExists = cachedExecutable.exists()
        val cachedLocked = isFileLocked(cachedExecutable)
        // Both checksums are lazy: a locked or missing cache file skips them entirely, and the
        // resource is read for a checksum only when a cached copy exists.
        val cachedExecutableChecksum by lazy { cachedExecutable.inputStream().use { calculateMD5Checksum(it) } }
        val resourcesExecutableChecksum by lazy { resourceUri.toURL().openStream().use { calculateMD5Checksum(it) } }

        // Unless the cached file is in use, extract the resource; a cached file with a different checksum is replaced.
        if (!cachedLocked && (!cachedExists || cachedExecutableChecksum != resourcesExecutableChecksum)) {
            if (cachedExists) {
                logger.warning {
                    """
                    Cached IdeFormer executable exists, but MD5 checksum doesn't match checksum of the resource, will replace cached.
                    Cached ${cachedExecutable.absolutePathString()}: $cachedExecutableChecksum
                    Resource $executableResourcePath: $resourcesExecutableChecksum
                    """.trimIndent()
                }
                // The stale copy is removed because createFile below fails on an existing file.
                cachedExecutable.deleteExisting()
            }
            cachedExecutable.createParentDirectories()
            cachedExecutable.createFile()
            // The execute bit is set on the still-empty file before the copy, and resolve later
            // checks it.
            cachedExecutable.toFile().setExecutable(true)
            resourceUri.toURL().openStream().use { source ->
                cachedExecutable.outputStream().use { target -> source.copyTo(target) }
            }
            logger.info { "Extracted executable to cache: ${cachedExecutable.absolutePathString()}" }
        }

        // A locked cache file is returned without any checksum comparison, so its contents may
        // differ from the resource.
        return cachedExecutable
    }

    /**
     * Opens the file for writing and tries an exclusive lock, where a null lock means another
     * process holds it; any exception, such as missing write permission, also counts as locked,
     * and a missing file counts as unlocked.
     */
    private fun isFileLocked(file: Path) = if (file.exists()) {
        runCatching {
            FileChannel.open(file, StandardOpenOption.WRITE).use { channel ->
                val lock = channel.tryLock()
                // The probe releases its lock at once so that it never keeps the file locked
                // itself.
                lock?.close()
                lock == null
            }
        }.getOrDefault(true)
    } else {
        false
    }
}

/**
 * Logged just before the x86-64 retry; trimMargin strips the first '|' of each line, so the second
 * stays as a visible border.
 */
private val resolvePathMessage = """
    ||***************************************
    || It looks like you're running the agent on an Apple Silicon machine (M1/M2).
    || Ideformer in this project supports this architecture only through Rosetta. 
    ||
    || Please make sure that:
    ||  1. Rosetta is installed (`softwareupdate --install-rosetta --agree-to-license`).
    ||  2. JVM being used in your IDE has x86_64 architecture.
    ||  3. Terminal you're going to use to start your Gradle tasks has x86_64 architecture.
    ||     
    ||
    || It will allow the agent to be able to find and run ideformer executable.
    ||
    || If you need more details on how to set things up, contact Jane Doe via Slack: https://chat.example/slack 
    ||***************************************""".trimMargin()
