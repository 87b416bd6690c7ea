/*
 * Turns horizontal drags into changes of the stored width fraction, using twice the drag delta,
 * and clamps the result to 0.45..1.
 */
package de.valleza.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PromptWidthDrag(
    private val store: StudioStore,
    private val aw: Float,
    private val promptX: MutableFloatState
) {
    suspend operator fun invoke(scope: PointerInputScope) = scope.detectDragGestures { change, offset ->
        change.consume()
        // Every drag event resets the horizontal offset to zero, so the panel stays centered while
        // its width changes.
        promptX.floatValue = 0f
        // Example: with aw 1000, a 50px drag adds 0.1.
        store.updateSettings(
            store.settings.copy(
                width = (store.settings.width + offset.x / aw * 2f).coerceIn(0.45f, 1f)
            )
        )
    }
}
