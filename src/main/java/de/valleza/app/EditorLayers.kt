package de.valleza.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws the project's layers that are visible at [time] over the frame below it and edits them:
 * a tap selects the topmost layer under the finger (or clears the selection), pan/pinch/rotate
 * anywhere moves, scales and turns the selected layer, the corner grip scales and turns it about
 * its centre. Every gesture step hands the changed layer to [onChange]; [onDone] follows once the
 * fingers are lifted. The selected layer's buttons edit its text ([onTitle], text layers only) and
 * delete it ([onDelete] with its id).
 */
@Composable
fun EditorLayers(project: EditProject, library: MediaLibrary, time: Long, selectedId: String?, onTitle: (VideoLayer) -> Unit, onSelect: (String?) -> Unit, onChange: (VideoLayer) -> Unit, onDelete: (String) -> Unit, onDone: () -> Unit) = BoxWithConstraints(Modifier.fillMaxSize()) {
    // Layer x, y and width are fractions of these pixel sizes.
    val w = constraints.maxWidth.toFloat(); val h = constraints.maxHeight.toFloat()
    val painter = remember { mutableStateOf<LayerPainter?>(null) }
    // Gesture steps that arrive before the next recomposition build on the step before them.
    val current = remember { mutableStateOf(project) }.apply { value = project }
    // current is updated before onChange, so the next gesture step starts from this one.
    val change = rememberUpdatedState<(VideoLayer) -> Unit> { l -> current.value = current.value.copy(layers = current.value.layers.map { if (it.id == l.id) l else it }); onChange(l) }
    val done = rememberUpdatedState(onDone); val select = rememberUpdatedState(onSelect)
    // onDone fires only after a gesture that actually changed a layer.
    val moved = remember { mutableStateOf(false) }
    // Pictures are decoded off the main thread whenever the set of pictures changes; the old painter
    // is closed only after the new one has taken its place.
    LaunchedEffect(project.layers.map { it.assetId }.toSet(), library.assets) {
        // A picture imported through another library instance is read from disk first.
        if (current.value.layers.any { l -> l.assetId.isNotEmpty() && library.assets.none { it.id == l.assetId } }) library.reload()
        // The painter is built from current, which is the newest project even mid-gesture.
        val next = withContext(Dispatchers.IO) { nextLayerPainter(current.value, library) }
        val old = painter.value; painter.value = next; old?.close()
    }
    DisposableEffect(Unit) { PainterDisposable(painter) }
    // The end is exclusive: a layer ending at 3 000 is gone at 3 000.
    val active = project.layers.filter { time >= it.start && time < it.end }
    val selected = project.layers.firstOrNull { it.id == selectedId }
    Canvas(Modifier.fillMaxSize()
        .pointerInput(active, w, h) { tapToSelectLayer({ select.value(it) }, active, w, h, painter) }
        .pointerInput(selected?.id, w, h) { if (selected != null) transformLayer({ moved.value = true }, { change.value(it) }, w, h, current, selected) }
        // A move, pinch or turn ends when the last finger lifts.
        .pointerInput(Unit) { awaitEachGesture { awaitFirstDown(false); while (awaitPointerEvent().changes.any { it.pressed }) Unit; if (moved.value) { moved.value = false; done.value() } } }) {
        // Nothing is drawn until the first painter is ready.
        val p = painter.value ?: return@Canvas
        drawIntoCanvas { canvas -> active.forEach { p.draw(canvas.nativeCanvas, animatedLayer(it, time), w, h) } }
        // The selection frame turns about the layer's centre. Its height comes from the painter,
        // like the layer's own.
        selected?.let { l -> rotate(l.rotation, Offset(l.x * w, l.y * h)) { val lh = p.height(l, w); drawRect(Color.White, Offset(l.x * w - l.width * w / 2, l.y * h - lh / 2), Size(l.width * w, lh), style = Stroke(2.dp.toPx())) } }
    }
    if (selected != null) {
        val halfw = selected.width * w / 2f
        // Before the painter exists, a height of 60 px is assumed. At least 24 px keeps the grip
        // and buttons apart on flat layers.
        val halfh = (painter.value?.height(selected, w) ?: 60f).coerceAtLeast(24f) / 2f
        val r = selected.rotation * PI.toFloat() / 180f
        // The grip sits on the rotated lower right corner, where dragLayer expects the finger.
        val gx = selected.x * w + cos(r) * halfw - sin(r) * halfh
        val gy = selected.y * h + sin(r) * halfw + cos(r) * halfh
        // Moving back by 16 dp centres the 32 dp grip on the corner.
        Box(Modifier.offset { IntOffset((gx - 16.dp.toPx()).toInt(), (gy - 16.dp.toPx()).toInt()) }.size(32.dp).background(Color.White, CircleShape)
            .pointerInput(selected.id, w) { dragLayer(selected, {}, { done.value() }, { change.value(it) }, w, current, painter) }) {
            Icon(Icons.Rounded.OpenInFull, "Größe und Drehung", Modifier.size(32.dp), Color.Black)
        }
        // Text layers get edit and delete buttons; pictures get delete only.
        val buttons = if (selected.assetId.isEmpty()) 2 else 1
        // The row is centred over the layer using 24 dp per button and sits 56 dp above its top.
        // It never goes above 0.
        Row(Modifier.offset { IntOffset((selected.x * w - buttons * 24.dp.toPx()).toInt(), (selected.y * h - halfh - 56.dp.toPx()).coerceAtLeast(0f).toInt()) }.background(Color.Black.copy(.6f), RoundedCornerShape(24.dp))) {
            if (selected.assetId.isEmpty()) IconButton({ onTitle(selected) }) { Icon(Icons.Rounded.Edit, "Text bearbeiten", tint = Color.White) }
            IconButton({ onDelete(selected.id) }) { Icon(Icons.Rounded.DeleteOutline, "Ebene löschen", tint = Color.White) }
        }
    }
}
