/*
 * Maps a tap to the id of the layer under it, or null when none is hit, and passes that to select.
 */
package de.valleza.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

internal suspend fun PointerInputScope.tapToSelectLayer(select: (String?) -> Unit, active: List<VideoLayer>, w: Float, h: Float, painter: MutableState<LayerPainter?>) =
    detectTapGestures { p ->
        // Topmost layer wins; the tap is rotated into the layer's own frame before the bounds check.
        select(active.asReversed().firstOrNull {
            val r = -it.rotation * PI.toFloat() / 180f
            val x = p.x - it.x * w
            val y = p.y - it.y * h
            // The half-width test uses width × w, and the half-height uses the painter's height,
            // or 60 px when no painter is set.
            abs(cos(r) * x - sin(r) * y) <= it.width * w / 2f &&
                abs(sin(r) * x + cos(r) * y) <= (painter.value?.height(it, w) ?: 60f) / 2f
        }?.id)
    }
