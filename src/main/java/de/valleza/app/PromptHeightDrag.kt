/*
 * Turns vertical drags into changes of the stored panel height, which is kept as a fraction of the
 * available height ah.
 */
package de.valleza.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PromptHeightDrag(
    private val store: StudioStore,
    private val ah: Float
) {
    suspend operator fun invoke(scope: PointerInputScope) = scope.detectDragGestures { change, offset ->
        change.consume()
        // Example: with ah 1000, a 50px downward drag adds 0.05. The result is clamped to
        // 0.2..0.7.
        store.updateSettings(
            store.settings.copy(
                panelHeight = (store.settings.panelHeight + offset.y / ah).coerceIn(0.2f, 0.7f)
            )
        )
    }
}
