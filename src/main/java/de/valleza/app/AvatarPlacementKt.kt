/*
 * Clamps an avatar's zoom between a size-derived minimum and 4, then limits its offset to what the
 * scaled image allows.
 */
@file:JvmName("AvatarPlacementKt")

package de.valleza.app

import kotlin.math.min
import kotlin.math.sqrt

fun avatarFitZoom(width: Int, height: Int) = min(width, height) / sqrt(width.toFloat() * width + height.toFloat() * height)

fun clampAvatar(p: AvatarPlacement, width: Int, height: Int): AvatarPlacement {
    val zoom = p.zoom.coerceIn(avatarFitZoom(width, height), 4f)
    // At 300x400 and zoom 1, scale is 1/300, so maxX is 0 and maxY is about 0.17.
    val scale = zoom / min(width, height); val maxX = maxOf(0f, (width * scale - 1f) / 2f)
    val maxY = maxOf(0f, (height * scale - 1f) / 2f)
    return p.copy(zoom = zoom, x = p.x.coerceIn(-maxX, maxX), y = p.y.coerceIn(-maxY, maxY))
}
