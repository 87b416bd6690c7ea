/*
 * Immutable avatar settings: turns, two flips, zoom and x/y offset.
 */
package de.valleza.app

data class AvatarPlacement(
    val turns: Int = 0,
    val flipX: Boolean = false,
    val flipY: Boolean = false,
    val zoom: Float = 1f,
    val x: Float = 0f,
    val y: Float = 0f,
)
