package de.valleza.app

/** Eintraege eines Themas mit dem Modus, der festlegt, welche Eintraege gerade aktiv sind. */
data class AutoSet(
    val topic: String,
    val mode: String = "standard", // "standard" | "custom" | "mixed"
    val entries: List<AutoEntry>,
) {
    /** Eintraege, die unter [mode] gerade "im Spiel" sind, custom zuerst. */
    fun active(): List<AutoEntry> =
        entries
            .filter { it.enabled && (mode == "mixed" || it.custom == (mode == "custom")) }
            .sortedByDescending { it.custom }
}
