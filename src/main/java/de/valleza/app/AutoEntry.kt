package de.valleza.app

/**
 * Datenmodell eines Eintrags im Keyword-Schalter: ein benanntes Thema mit seinen Keywords.
 */
data class AutoEntry(
    val id: String,
    val label: String,
    val keywords: List<String>,
    val emoji: String = "",
    val assetId: String = "",
    val enabled: Boolean = true,
    val custom: Boolean = false,
)
