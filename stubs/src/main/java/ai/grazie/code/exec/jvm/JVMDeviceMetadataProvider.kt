// Stand-in for the maker's helper library, which no registry serves: only the members this project calls.
package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceOS

/**
 * The OS and architecture of the running JVM, read from its system properties.
 */
public object JVMDeviceMetadataProvider {
    public fun os(): DeviceOS {
        val name = System.getProperty("os.name").lowercase()
        return when {
            name.startsWith("windows") -> DeviceOS.WINDOWS
            name.startsWith("mac") -> DeviceOS.MAC_OS
            name.startsWith("linux") -> DeviceOS.LINUX
            listOf("bsd", "sunos", "aix", "hp-ux").any { it in name } -> DeviceOS.UNIX
            else -> DeviceOS.UNKNOWN
        }
    }

    public fun architecture(): DeviceArchitecture = when (System.getProperty("os.arch").lowercase()) {
        "amd64", "x86_64" -> DeviceArchitecture.X86_64
        "aarch64", "arm64" -> DeviceArchitecture.ARM_64
        else -> DeviceArchitecture.UNKNOWN
    }
}
