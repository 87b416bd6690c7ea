/*
 * Sets zoom so 44% of the box's maximum width covers the duration in milliseconds, clamped to
 * 2–80.
 */
package de.valleza.app

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableFloatState

suspend fun ZoomToWidth(
    scope: BoxWithConstraintsScope,
    duration: Long,
    zoom: MutableFloatState,
) {
    val available = scope.maxWidth.value
    // Example: a width of 400 with 10000 ms gives 400 × 0.44 / 10 = 17.6.
    zoom.value = (available * 0.44f / (duration / 1000f))
        .coerceIn(2f, 80f)
}
