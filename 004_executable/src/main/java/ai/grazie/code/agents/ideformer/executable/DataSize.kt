package ai.grazie.code.agents.ideformer.executable

/**
 * A number of bytes, shown in the largest binary unit that keeps it at 1 or more, such as "1.5 MiB".
 */
class DataSize(private val bytes: Long) {
    override fun toString(): String {
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < UNITS.lastIndex) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$bytes B" else "%.1f %s".format(value, UNITS[unit])
    }

    private companion object {
        val UNITS = listOf("B", "KiB", "MiB", "GiB", "TiB")
    }
}
