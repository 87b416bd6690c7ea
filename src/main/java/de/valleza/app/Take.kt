/*
 * Models one recorded take of a script as an immutable value; five fields must be given, and the
 * rest have defaults.
 */
package de.valleza.app

import java.util.UUID

/**
 * Leaving out id or createdAt gives a fresh random UUID and the current epoch milliseconds.
 */
data class Take(
    val id: String = UUID.randomUUID().toString(),
    val scriptId: String,
    val title: String,
    val fileName: String,
    val scriptSnapshot: String,
    val durationMs: Long,
    val createdAt: Long = System.currentTimeMillis(),
    val starred: Boolean = false,
    val section: String = "Gesamtes Skript",
    val hasAudio: Boolean = true,
    val projectId: String = "",
    val sourceFileName: String = "",
    val sourceDurationMs: Long = 0L,
    val renderPending: Boolean = false
)
