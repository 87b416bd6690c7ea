/*
 * Describes one audio clip on an asset; each instance gets a random UUID id unless one is given.
 */
package de.valleza.app

import java.util.UUID

data class AudioClip(
    val id: String = UUID.randomUUID().toString(),
    val assetId: String,
    val start: Long = 0,
    val end: Long,
    val offset: Long = 0,
    val volume: Float = 0.2f,
    val fadeIn: Long = 0,
    val fadeOut: Long = 0,
)
