/*
 * Turns a long press followed by a vertical drag on a home section into a possible reorder. The
 * press sets the editing flag and zeroes dragY. Each move adds to dragY, and on release the total
 * offset decides whether StudioStore.reorderHome runs. dragY then returns to zero.
 */
package de.valleza.app

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal class WorkflowHomeDragHandler(
    private val editing: MutableState<Boolean>,
    private val dragY: MutableFloatState,
    private val index: Int,
    private val store: StudioStore
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        with(scope) {
            detectDragGesturesAfterLongPress(
                onDragStart = {
                    editing.value = true
                    dragY.floatValue = 0f
                },
                onDragEnd = {
                    // Dragging the first section down or the second one up far enough swaps them.
                    when {
                        // dragY is positive for downward movement. The 40.dp threshold is
                        // converted to pixels at the current density, so it is 80 px at density 2.
                        index == 0 && dragY.floatValue > 40.dp.toPx() -> store.reorderHome()
                        index == 1 && dragY.floatValue < -40.dp.toPx() -> store.reorderHome()
                    }
                    dragY.floatValue = 0f
                },
                onDragCancel = { dragY.floatValue = 0f }
            ) { change, amount ->
                change.consume()
                // Accumulates the raw vertical delta since the drag started. Because dragY is
                // reset on start, end and cancel, a new gesture never inherits an old offset.
                dragY.floatValue += amount.y
            }
        }
    }
}
