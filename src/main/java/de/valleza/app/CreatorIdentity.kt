package de.valleza.app

/**
 * Optional fields default so an identity needs only id and name; folderColor falls back to
 * "turquoise".
 */
data class CreatorIdentity(
    val id: String,
    val name: String,
    val folderColor: String = "turquoise",
    val avatarVersion: String = "",
    val localAvatar: String = ""
)
