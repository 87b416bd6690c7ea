/*
 * Animates scrolling forward by 250 density-scaled units.
 */
package de.valleza.app

import androidx.compose.foundation.ScrollState

internal class ScrollForward(
    private val scroll: ScrollState,
    private val density: Float
) {
    /**
     * The target is truncated to Int and capped at maxValue, so near the end the scroll stops
     * there.
     */
    suspend operator fun invoke() = scroll.animateScrollTo(
        (scroll.value + 250 * density).toInt().coerceAtMost(scroll.maxValue)
    )
}
