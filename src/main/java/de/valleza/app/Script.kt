/*
 * Immutable script record with a default for every field, so a bare Script() gets a fresh random
 * UUID and the current time.
 */
package de.valleza.app

import java.util.UUID

/**
 * copy() keeps the existing id and updatedAt unless they are passed explicitly.
 */
data class Script(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "Neues Video",
    val text: String = "",
    val channel: String = "Reels",
    val caption: String = "",
    val favorite: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
    val folder: String = "",
    val person: String = "",
    val status: String = "Entwurf",
    val teamRevision: Int = 0,
    val teamBase: String = "",
    val projectId: String = "",
    val finalVideoId: String = "",
    val reviewNote: String = "",
    val swipeHook: String = "",
    val sequence: Int = 0
)
