/*
 * Applies pan, pinch and twist to one layer. Each event starts again from that layer's latest
 * state in the project and is ignored once the layer is gone. begin runs before every change.
 */
package de.valleza.app

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal suspend fun PointerInputScope.transformLayer(begin: () -> Unit, change: (VideoLayer) -> Unit, w: Float, h: Float, current: State<EditProject>, layer: VideoLayer) =
    detectTransformGestures { _, pan, zoom, rot ->
        val now = current.value.layers.firstOrNull { it.id == layer.id } ?: return@detectTransformGestures
        val r = now.rotation * PI.toFloat() / 180f
        // Pan is turned by the layer's angle, then divided by w and h into fractions, so x and y
        // stay within 0–1.
        val dx = pan.x * cos(r) - pan.y * sin(r)
        val dy = pan.x * sin(r) + pan.y * cos(r)
        begin()
        change(now.copy(x = (now.x + dx / w).coerceIn(0f, 1f),
            y = (now.y + dy / h).coerceIn(0f, 1f),
            width = (now.width * zoom).coerceIn(.08f, 1.5f),
            rotation = (now.rotation + rot) % 360f))
    }
