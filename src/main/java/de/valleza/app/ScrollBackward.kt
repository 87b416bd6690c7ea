/*
 * Animates scrolling back by 250 density-scaled units.
 */
package de.valleza.app

import androidx.compose.foundation.ScrollState

internal class ScrollBackward(
    private val scroll: ScrollState,
    private val density: Float
) {
    /**
     * Example: value 300 and density 2 give -200, which is clamped to 0.
     */
    suspend operator fun invoke() = scroll.animateScrollTo(
        (scroll.value - 250 * density).toInt().coerceAtLeast(0)
    )
}
