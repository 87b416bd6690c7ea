/*
 * Turns pinches with two or more pressed pointers into changes of a shared zoom value, multiplying
 * it by each event's scale factor and clamping it to 2–300; single-pointer movement is not
 * consumed.
 */
package de.valleza.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.zoomOnPinch(zoom: MutableFloatState) {
    awaitEachGesture {
        // requireUnconsumed = false lets a pinch start even when another handler already consumed
        // the first down.
        awaitFirstDown(requireUnconsumed = false)
        do {
            // The Initial pass sees each event before children do.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.changes.count { it.pressed } >= 2) {
                val factor = event.calculateZoom()
                // Non-finite factors are dropped so zoom stays finite. Example: zoom 100 with
                // factor 1.5 gives 150; 250 × 1.5 clamps to 300.
                if (!factor.isNaN() && !factor.isInfinite()) {
                    zoom.value = (zoom.value * factor).coerceIn(2f, 300f)
                }
                // Konsumieren, damit untergeordnete Gesten nicht ebenfalls
                // reagieren.
                event.changes.forEach { it.consume() }
            }
        } while (event.changes.any { it.pressed })
    }
}
