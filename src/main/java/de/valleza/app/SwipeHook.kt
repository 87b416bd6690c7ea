/*
 * Builds, stores and edits the swipe hook of a script, a single text layer kept as a one-layer
 * EditProject under a take whose id is "hook-" plus the script id. Loading always puts the
 * script's current hook text on the stored layer and falls back to a default layer when nothing is
 * stored. hookInRecordedFrame rescales a layer's position and width from preview to recorded
 * frame. HookAppearance holds no state and passes each edit to onChange as a copy of the layer.
 */
package de.valleza.app

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlin.math.max
import kotlin.math.min

fun defaultSwipeHook(text: String): VideoLayer = VideoLayer(
    id = "swipe-hook",
    text = text,
    y = 0.6f,
    width = 0.86f,
    end = 5_000,
    rotation = -6f,
    font = "sans-serif-condensed",
    outlineWidth = .11f,
    fontScale = 1.45f
)

fun loadSwipeHook(context: Context, script: Script): VideoLayer {
    val project = EditProject.read(
        context,
        Take("hook-" + script.id, script.id, "", "", "", 5_000)
    )
    // The stored text is replaced by script.swipeHook, so the placement and styling are kept while
    // the script's text wins; with no stored layer the default is built.
    return project.layers.firstOrNull()?.copy(text = script.swipeHook)
        ?: defaultSwipeHook(script.swipeHook)
}

fun saveSwipeHook(context: Context, script: Script, layer: VideoLayer) {
    // The project end follows the layer end, so the saved take lasts exactly as long as the hook
    // is shown.
    EditProject(end = layer.end, layers = listOf(layer)).save(
        context,
        Take("hook-" + script.id, script.id, "", "", "", layer.end)
    )
}

// Maps a layer placed on the preview into the coordinates of the recorded frame.
fun hookInRecordedFrame(layer: VideoLayer, previewRatio: Float, sourceRatio: Float): VideoLayer {
    // At most one factor is below 1. Example: previewRatio 0.5625, sourceRatio 0.75 gives
    // horizontal 0.75 and vertical 1, so x 0.9 becomes 0.5 + 0.4 × 0.75 = 0.8 and width 0.86
    // becomes 0.645.
    val horizontal = min(1f, previewRatio / sourceRatio)
    val vertical = min(1f, sourceRatio / previewRatio)
    return layer.copy(
        x = .5f + (layer.x - .5f) * horizontal,
        y = .5f + (layer.y - .5f) * vertical,
        width = layer.width * horizontal
    )
}

/** A labelled slider of the hook's look, showing its value. */
@Composable
internal fun EditorSlider(title: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) =
    SettingSlider(title, value, range, "%.2f".format(value), onChange)

@Composable
fun HookAppearance(layer: VideoLayer, maxDuration: Long = 60_000, onChange: (VideoLayer) -> Unit) {
    Text("Konturfarbe", style = MaterialTheme.typography.labelLarge)
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        listOf(
            0xff000000L,
            0xffffffffL,
            0xffacecf2L,
            0xffd859c9L,
            0xff8f55cdL,
            0xffffdb75L
        ).forEach { argb ->
            IconButton({
                // Picking a colour while the outline is thinner than 0.08 also raises the width to
                // 0.08.
                onChange(layer.copy(
                    outlineColor = argb.toInt(),
                    outlineWidth = layer.outlineWidth.coerceAtLeast(.08f)
                ))
            }) {
                // The description keeps the last six hex digits, dropping alpha, so 0xff000000
                // reads "000000".
                Icon(
                    Icons.Rounded.Circle,
                    "Konturfarbe #" + argb.toString(16).takeLast(6),
                    tint = Color(argb)
                )
            }
        }
    }
    EditorSlider(
        "Konturstärke",
        layer.outlineWidth,
        0f..0.22f
    ) { onChange(layer.copy(outlineWidth = it)) }
    EditorSlider(
        "Schriftgröße",
        layer.fontScale,
        0.5f..2.5f
    ) { onChange(layer.copy(fontScale = it)) }
    // The duration may reach from the layer start up to maxDuration, at least 0.1 s. For example,
    // start 58_000 gives 2.0 s.
    val maxSeconds = (maxDuration - layer.start).coerceAtLeast(100) / 1_000f
    val currentSeconds = ((layer.end - layer.start) / 1_000f).coerceIn(0.1f, maxSeconds)
    // The upper bound of at least 0.11 keeps the slider range from collapsing to a single point.
    EditorSlider(
        "Einblenddauer",
        currentSeconds,
        0.1f..max(0.11f, maxSeconds)
    ) { seconds ->
        onChange(layer.copy(
            end = layer.start + (seconds * 1_000f).toLong()
        ))
    }
    // Integer division truncates to tenths, so 2_345 ms shows as 2.3.
    Text(
        "${(layer.end - layer.start) / 100 / 10f} Sekunden",
        color = Muted
    )
}
