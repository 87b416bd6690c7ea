/*
 * A toggleable HSV colour picker: the selected string is resolved through creatorPalette to a fill
 * colour and split into hue, saturation and value, which place a marker on a hue/saturation wheel.
 * Taps and drags on the wheel turn the pointer's angle and distance from the centre into hue and
 * saturation and report a new "#RRGGBB" string through onSelect, while the slider reports a new
 * value. Only the open flag is held locally, so the marker moves only after the caller passes the
 * new string back as selected.
 */
package de.valleza.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Composable
fun CustomColorWheel(
    selected: String,
    onSelect: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // Recomputed whenever selected changes; index 0 is hue in degrees, 1 is saturation and 2 is
    // value.
    val hsv = remember(selected) {
        FloatArray(3).also { values ->
            android.graphics.Color.colorToHSV(creatorPalette(selected).fill.toArgb(), values)
        }
    }
    val currentOnSelect = rememberUpdatedState(onSelect)
    // The pointerInput(Unit) handlers start once and are never restarted, so they read the
    // callback and value through these holders rather than capturing the first composition's ones.
    val currentVariant = rememberUpdatedState(hsv[2])

    fun emit(h: Float, s: Float, v: Float) {
        // Masking drops the alpha byte so six hex digits remain, e.g. 0xFFFF0000 becomes
        // "#FF0000".
        currentOnSelect.value(
            String.format("#%06X", android.graphics.Color.HSVToColor(floatArrayOf(h, s, v)) and 0xFFFFFF),
        )
    }

    TextButton(onClick = { open = !open }) { Text("Eigene Farbe") }

    if (open) {
        Canvas(
            modifier = Modifier
                .size(220.dp)
                .pointerInput(Unit) {
                    detectTapGestures { offset ->
                        // Angle around the center gives the hue, distance from it the saturation.
                        val center = Offset(size.width / 2f, size.height / 2f)
                        val target = offset - center
                        // atan2 yields -180..180 degrees, and adding 360 before the modulo maps
                        // that to 0..360, so -90 becomes 270; y grows downward, so hue runs
                        // clockwise like the sweep gradient and the marker.
                        val hue = (atan2(target.y, target.x) * 180f / PI.toFloat() + 360f) % 360f
                        // Points beyond the rim, such as the square's corners, clamp to full
                        // saturation.
                        val saturation = (target.getDistance() / (size.width / 2f)).coerceIn(0f, 1f)
                        // The value floor of .15 matches the slider's lower bound.
                        emit(hue, saturation, currentVariant.value.coerceAtLeast(.15f))
                    }
                }
                .pointerInput(Unit) {
                    detectDragGestures { change, _ ->
                        change.consume()
                        val center = Offset(size.width / 2f, size.height / 2f)
                        val target = change.position - center
                        val hue = (atan2(target.y, target.x) * 180f / PI.toFloat() + 360f) % 360f
                        val saturation = (target.getDistance() / (size.width / 2f)).coerceIn(0f, 1f)
                        emit(hue, saturation, currentVariant.value.coerceAtLeast(.15f))
                    }
                },
        ) {
            drawCircle(brush = Brush.sweepGradient(listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red)))
            // White fading outward gives low saturation near the centre.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color.White, Color.Transparent),
                    radius = min(size.width, size.height) / 2f,
                ),
            )
            val angle = hsv[0] * PI.toFloat() / 180f
            // The 5dp inset keeps a fully saturated marker inside the rim.
            val radius = (min(size.width, size.height) / 2f - 5.dp.toPx()) * hsv[1]
            val marker = center + (androidx.compose.ui.geometry.Offset(cos(angle), sin(angle)) * radius)
            drawCircle(color = Color.Black.copy(alpha = .35f), radius = 12.dp.toPx(), center = marker)
            drawCircle(color = creatorPalette(selected).fill, radius = 8.dp.toPx(), center = marker)
            drawCircle(
                color = Color.White,
                radius = 9.dp.toPx(),
                center = marker,
                style = Stroke(width = 3.dp.toPx()),
            )
        }
        Text("Helligkeit")
        Slider(
            value = hsv[2].coerceAtLeast(.15f),
            onValueChange = { emit(hsv[0], hsv[1], it) },
            valueRange = .15f..1f,
        )
        Text(selected.uppercase(), color = creatorTextColor(selected))
    }
}
