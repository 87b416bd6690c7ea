/*
 * Turns a drag on a layer's corner handle into scale and rotation. At drag start it calls begin,
 * reloads the layer by id from the current project and records the grip's offset from the centre.
 * Each move then reports a changed copy of that start layer through change, and end runs on both
 * finish and cancel.
 */
package de.valleza.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

internal suspend fun PointerInputScope.dragLayer(layer: VideoLayer, begin: () -> Unit, end: () -> Unit, change: (VideoLayer) -> Unit, w: Float, current: State<EditProject>, painter: MutableState<LayerPainter?>) {
    var start = layer
    var grip = Offset.Zero
    var startAngle = 0f
    var dist = 1f
    detectDragGestures(onDragStart = {
        begin()
        start = current.value.layers.first { it.id == layer.id }
        // The grip sits at the rotated corner; its distance and angle from the centre drive scale and rotation.
        val r = start.rotation * PI.toFloat() / 180f
        val halfw = start.width * w / 2f
        val halfh = (painter.value?.height(start, w) ?: 60f).coerceAtLeast(24f) / 2f
        grip = Offset(cos(r) * halfw - sin(r) * halfh, sin(r) * halfw + cos(r) * halfh)
        startAngle = atan2(grip.y, grip.x)
        dist = grip.getDistance().coerceAtLeast(1f)
    }, onDragEnd = end, onDragCancel = end) { change0, drag ->
        change0.consume()
        // Deltas pile up in grip, so every update is measured against the start snapshot: a grip
        // 100 px out dragged to 150 px gives width × 1.5, clamped to .08–1.5.
        grip += drag
        change(start.copy(width = (start.width * grip.getDistance() / dist).coerceIn(.08f, 1.5f),
            rotation = start.rotation + (atan2(grip.y, grip.x) - startAngle) * 180f / PI.toFloat()))
    }
}
