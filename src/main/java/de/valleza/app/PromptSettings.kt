/*
 * Immutable settings for prompt text, scrolling, layout and camera. Every field has a default, so
 * PromptSettings() is complete, and single values change through copy().
 */
package de.valleza.app

data class PromptSettings(
    val fontSize: Float = 30f, val speed: Float = 36f, val lineSpacing: Float = 1.45f, val width: Float = .9f,
    val opacity: Float = .82f, val countdown: Int = 3, val mirrorX: Boolean = false, val mirrorY: Boolean = false,
    val guide: Boolean = true, val grid: Boolean = false, val frontCamera: Boolean = true, val quality: String = "FHD",
    val wpm: Int = 135, val remote: Boolean = true, val stepMode: Boolean = false, val panelHeight: Float = .48f,
    val textColor: String = "Weiß", val leading: Float = 32f
)
