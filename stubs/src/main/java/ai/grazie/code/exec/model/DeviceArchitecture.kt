// Stand-in for the maker's helper library, which no registry serves: only the members this project calls.
package ai.grazie.code.exec.model

public enum class DeviceArchitecture { X86_64, ARM_64, UNKNOWN }
