// Stand-in for the maker's helper library, which no registry serves: only the members this project calls.
package ai.grazie.code.exec.model

public enum class DeviceOS { WINDOWS, MAC_OS, LINUX, UNIX, UNKNOWN }
