package ai.grazie.code.agents.ideformer.daemon

import ai.grazie.code.agents.ideformer.executable.IdeFormerExecutableIdentifier
import ai.grazie.code.exec.jvm.JVMDeviceMetadataProvider
import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceOS
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Defaults give 300000 ms between health checks, a 300000 ms startup timeout and 1000 ms between
 * start checks.
 */
public class IdeFormerDaemonConfig(
    /** Version of the executable to be used. */
    public val version: String,
    /** Directory used to store the IDE Former Binary. */
    public val cacheDir: Path,
    /** Directory used to store configurations of the IDE Former. */
    public val resourcesDir: Path? = null,
    /** Directory that will be used as a workdir while IDE Former is running. */
    public val workingDir: Path? = null,
    /** Frequency of health checks of the server. */
    public val healthCheckIntervalMillis: Long = 5.minutes.inWholeMilliseconds,
    /** Timeout for server startup. */
    public val startTimeoutMillis: Long = 5.minutes.inWholeMilliseconds,
    /** Delay between checks while waiting for the server to start. */
    public val startCheckDelayMillis: Long = 1.seconds.inWholeMilliseconds,
    /** Log file for IDE Former output. */
    public val logFile: Path? = null,
) {
    /**
     * Only the health check interval is validated, and zero passes.
     */
    init {
        require(healthCheckIntervalMillis >= 0L) { "Health check interval can't be negative" }
    }

    public companion object {
        /**
         * Queried from the JVM on every access, not cached.
         */
        public val os: DeviceOS
            get() = JVMDeviceMetadataProvider.os()
        public val architecture: DeviceArchitecture
            get() = JVMDeviceMetadataProvider.architecture()

        /**
         * Ties the version to the current host's OS and architecture.
         */
        public fun ideFormerIdentifier(version: String): IdeFormerExecutableIdentifier = IdeFormerExecutableIdentifier(version, os, architecture)
    }
}
