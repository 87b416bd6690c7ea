/*
 * Holds the settings of one immutable overlay layer: an asset or text, its placement, timing,
 * fades and text styling, each with a default value.
 */
package de.valleza.app

import java.util.UUID

/**
 * Each instance gets a new random UUID string as id unless one is passed in, and copy() keeps the
 * existing id.
 */
data class VideoLayer(
    val id: String = UUID.randomUUID().toString(),
    val assetId: String = "",
    val text: String = "",
    val x: Float = 0.5f,
    val y: Float = 0.8f,
    val width: Float = 0.65f,
    val alpha: Float = 1f,
    val start: Long = 0,
    val end: Long = Long.MAX_VALUE,
    val rotation: Float = 0f,
    val fadeIn: Long = 0,
    val fadeOut: Long = 0,
    val color: Int = 0xFFFFFFFF.toInt(),
    val font: String = "sans-serif",
    val shadow: Boolean = true,
    val outlineColor: Int = 0xFF000000.toInt(),
    val outlineWidth: Float = 0f,
    val fontScale: Float = 1f,
    val animation: String = ""
)
