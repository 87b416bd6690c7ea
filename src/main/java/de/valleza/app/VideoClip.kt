/*
 * Holds one clip's start–end range and its fades. The fade-out colour and style default to the
 * fade-in settings.
 */
package de.valleza.app

import android.graphics.Color
import java.util.UUID

data class VideoClip(
    val id: String = UUID.randomUUID().toString(),
    val start: Long,
    val end: Long,
    val fadeIn: Long = 0L,
    val fadeOut: Long = 0L,
    val fadeColor: Int = Color.BLACK,
    val fadeStyle: String = "fade",
    val fadeOutColor: Int = fadeColor,
    val fadeOutStyle: String = fadeStyle,
)
