/*
 * Holds a creator folder's named fill colour with lighter and darker shades.
 */
package de.valleza.app

import androidx.compose.ui.graphics.Color

data class CreatorPalette(
    val key: String,
    val name: String,
    val fill: Color,
    val light: Color,
    val dark: Color
)
