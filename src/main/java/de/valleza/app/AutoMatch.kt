package de.valleza.app

/** Ein Treffer: Schluessel, getroffener Text, zugeordnetes Asset und ob es eine Zahl ist. */
data class AutoMatch(
    val key: String,
    val text: String,
    val assetId: String = "",
    val number: Boolean = false,
)
