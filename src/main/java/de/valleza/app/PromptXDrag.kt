/*
 * Adds drag deltas to the shared promptX/promptY offsets and bounds each one by the area size (aw,
 * ah) and the panel's width fraction and height.
 */
package de.valleza.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PromptXDrag(
    private val aw: Float,
    private val width: Float,
    private val ah: Float,
    private val height: Float,
    private val density: Float,
    private val promptX: MutableFloatState,
    private val promptY: MutableFloatState
) {
    // Moves the prompt panel while keeping it inside the available area
    suspend operator fun invoke(scope: PointerInputScope) = scope.detectDragGestures { change, offset ->
        change.consume()
        // The X range is symmetric around center. Example: with aw 1000 and width 0.6, the range
        // is -200..200.
        promptX.floatValue = (promptX.floatValue + offset.x)
            .coerceIn(-aw * (1f - width) / 2f, aw * (1f - width) / 2f)
        // Y runs from 0 up to ah minus the panel height and 180 units, both scaled by density.
        // coerceAtLeast(0) keeps the upper bound from dropping below the lower one.
        promptY.floatValue = (promptY.floatValue + offset.y)
            .coerceIn(0f, (ah - height * density - 180 * density).coerceAtLeast(0f))
    }
}
