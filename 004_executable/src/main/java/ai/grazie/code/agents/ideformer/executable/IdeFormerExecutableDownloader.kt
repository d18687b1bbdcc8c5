/*
 * Fetches a versioned executable into a local directory, reusing an existing copy whose checksum
 * matches and otherwise downloading it over HTTP. download resolves the target path and checks any
 * existing file, then tryDownload streams the body into a temporary file through the
 * Path.tryDownload extension. The temporary file must pass checksum and size checks before it is
 * copied over the target and marked executable. A single mutex in the companion object wraps the
 * whole sequence.
 */
package ai.grazie.code.agents.ideformer.executable

import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.absolute
import kotlin.io.path.copyTo
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** @param repositoryUrl ends with a / */
class IdeFormerExecutableDownloader(
    private val repositoryUrl: String = "https://packages.vendor.example/files/ideformer-local-executable/",
    private val httpClient: HttpClient = HttpClient(CIO),
) {
    /**
     * getDownloadPath concatenates with no separator, so the trailing slash is what divides the
     * repository path from the file name; an instance without it fails at construction.
     */
    init {
        require(repositoryUrl.endsWith('/')) {
            "Repository URL must end with a /"
        }
    }

    fun getDownloadPath(identifier: IdeFormerExecutableIdentifier) =
        repositoryUrl + ideFormerExecutableName(identifier)

    companion object {
        // Held in the companion, so one lock serializes downloads across every instance in the
        // process, and two calls cannot check, delete or write the same target at once.
        private val mutex = Mutex()
        private val logger = LoggerFactory.create(IdeFormerExecutableDownloader::class)
    }

    suspend fun download(dir: Path, identifier: IdeFormerExecutableIdentifier, checksum: String) = mutex.withLock {
        val path = dir
            .resolve(ideFormerExecutableResourcePath(identifier))
            .absolute()
        // An existing file is reused only if its checksum equals the given one; on a mismatch it
        // is deleted and control falls through to a fresh download.
        if (path.exists()) {
            val actualChecksum = path.inputStream().use { stream ->
                calculateMD5Checksum(stream)
            }

            if (checksum != actualChecksum) {
                logger.warning { "IdeFormer executable exists, but provided checksum doesn't match the resource!" }
                logger.debug { "Expected checksum:\t$checksum" }
                logger.debug { "Actual checksum:\t\t$actualChecksum" }
                logger.debug { "Deleting corrupted \"$path\"..." }
                path.deleteExisting()
                logger.info { "Deleted corrupted \"$path\"." }
                logger.info { "Retrying download..." }
            } else {
                logger.info { "Found existing \"$path\", skipping download." }
                return@withLock path
            }
        }

        path.createParentDirectories()

        val url = getDownloadPath(identifier)
        logger.info { "Downloading executable from \"$url\"..." }
        // Throws if the transfer, checksum or size check fails; withLock still releases the mutex
        // and no path is returned.
        tryDownload(path, url, checksum)
        logger.info { "Saved executable to \"$path\"." }
        path
    }

    private suspend fun tryDownload(path: Path, url: String, checksum: String) {
        // The download goes to a temporary file first, so the target only ever receives content
        // that passed both checks.
        val temporaryPath = Files.createTempFile("ideformer-executable-", ".download").absolute()

        val statement = httpClient.prepareGet {
            url(url)
            expectSuccess = true
            if (logger.debugEnabled) {
                // Progress is logged at most once per second. A callback 1.2 s after the mark logs
                // and resets it, one at 0.4 s is skipped, and the final callback, where received
                // equals total, logs nothing.
                var mark = TimeSource.Monotonic.markNow()
                onDownload { received, total ->
                    val totalSize = total?.let { DataSize(it) } ?: "???"
                    if (total == null || received != total) {
                        if (mark.elapsedNow() >= 1.seconds) {
                            logger.debug { "${DataSize(received)} / $totalSize" }
                            mark = TimeSource.Monotonic.markNow()
                        }
                    }
                }
            }
        }

        try {
            val (bytes, duration) = temporaryPath.tryDownload(statement)
            logger.info { "Downloaded executable in ${duration.toString(DurationUnit.SECONDS, decimals = 3)}." }

            logger.debug { "Verifying checksum of \"$temporaryPath\"..." }
            val actualChecksum = temporaryPath.inputStream().use { stream ->
                calculateMD5Checksum(stream)
            }

            logger.debug { "Expected checksum:\t$checksum" }
            logger.debug { "Actual checksum:\t\t$actualChecksum" }

            check(checksum == actualChecksum) {
                "Checksum of downloaded executable does not match the expected checksum!"
            }

            logger.info { "Checksum verification passed successfully." }

            val size = temporaryPath.fileSize()
            // Compares the bytes written on disk with the length the response declared, if it declared one.
            check(size == bytes) {
                "Expected $size bytes, got $bytes!"
            }

            logger.debug { "Moving \"$temporaryPath\" to \"$path\"..." }
            // Copied rather than moved, which leaves the temporary file for the finally block to
            // delete.
            temporaryPath.copyTo(path, overwrite = true)
            check(path.toFile().setExecutable(true)) {
                "Failed to set executable permissions for \"$path\"!"
            }
        } finally {
            // Runs on success and on every failure, so the temporary file does not outlive the
            // call; a failed delete is only logged.
            if (!temporaryPath.toFile().delete()) {
                logger.warning { "Failed to clean up \"$temporaryPath\"!" }
            }
        }
    }

    /**
     * Yields a pair of the byte count and the elapsed time, which the caller destructures.
     */
    private suspend fun Path.tryDownload(statement: HttpStatement) = measureTimedValue {
        logger.debug { "Download started." }
        val response = statement.execute()
        // REPLACE_EXISTING is needed because createTempFile has already created this file.
        Files.copy(response.bodyAsChannel().toInputStream(), this, StandardCopyOption.REPLACE_EXISTING)
        logger.debug { "Download complete." }
        // Returns the Content-Length header, or the size written when the header is absent, for the
        // size check after download.
        response.contentLength() ?: fileSize()
    }
}
