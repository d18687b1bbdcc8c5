/*
 * Groups the version, operating system and architecture that together pick one executable build.
 */
package ai.grazie.code.agents.ideformer.executable

import ai.grazie.code.exec.model.DeviceArchitecture
import ai.grazie.code.exec.model.DeviceOS

data class IdeFormerExecutableIdentifier(
    val version: String,
    val os: DeviceOS,
    val arch: DeviceArchitecture,
)
