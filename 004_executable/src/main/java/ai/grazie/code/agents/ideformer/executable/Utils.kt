/*
 * Builds a platform-specific executable file name and its resource path from an identifier, and
 * computes an MD5 hex checksum of a stream. OS and architecture map to short tokens, and UNKNOWN
 * values throw UnsupportedOperationException, so both name functions fail for them too.
 */
package ai.grazie.code.agents.ideformer.executable

import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceOS
import java.io.InputStream
import java.security.MessageDigest

private fun osIdentifier(os: DeviceOS) = when (os) {
    DeviceOS.WINDOWS -> "win"
    DeviceOS.MAC_OS -> "mac"
    DeviceOS.LINUX -> "linux"
    DeviceOS.UNIX -> "unix"
    DeviceOS.UNKNOWN -> unknownOs()
}

private fun archIdentifier(arch: DeviceArchitecture) = when (arch) {
    DeviceArchitecture.X86_64 -> "x86"
    DeviceArchitecture.ARM_64 -> "arm64"
    DeviceArchitecture.UNKNOWN -> unknownOs()
}

private fun unknownOs(): Nothing =
    throw UnsupportedOperationException("Unsupported and unknown OS")

fun ideFormerExecutableName(identifier: IdeFormerExecutableIdentifier): String {
    val extension = if (identifier.os == DeviceOS.WINDOWS) ".exe" else ""
    // For version 1.2 on WINDOWS with X86_64 this yields ideformer-1.2-win_x86.exe, and on LINUX
    // with ARM_64 it yields ideformer-1.2-linux_arm64.
    return "ideformer-${identifier.version}-${osIdentifier(identifier.os)}_${archIdentifier(identifier.arch)}${extension}"
}

fun ideFormerExecutableResourcePath(identifier: IdeFormerExecutableIdentifier): String {
    val binaryName = ideFormerExecutableName(identifier)
    return "ideformer-executable/${binaryName}"
}

fun calculateMD5Checksum(stream: InputStream): String {
    val md = MessageDigest.getInstance("MD5")
    val buffer = ByteArray(1024)
    var bytesRead: Int

    // Reads until read returns -1 at the end of the stream and hashes only the bytesRead bytes
    // filled by each read; the stream is not closed here.
    while (stream.read(buffer).also { bytesRead = it } != -1) {
        md.update(buffer, 0, bytesRead)
    }

    // Each digest byte becomes two lowercase hex digits, giving a 32-character string.
    return md.digest().joinToString("") { "%02x".format(it) }
}
