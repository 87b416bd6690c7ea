/*
 * Shows a picker inside CueSheet for choosing a clip transition, with an animated preview per
 * option drawn over a still from the video. A frame taken from file at time loads off the main
 * thread into state. One endless animation drives progress, and every preview tile reads it. A tap
 * on a tile reports the style string, a color int and a duration in milliseconds through apply.
 * The slider only sets the duration that later taps will send.
 */
package de.valleza.app

import android.graphics.Bitmap
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun TransitionPicker(
    file: File,
    time: Long,
    dismiss: () -> Unit,
    apply: (String, Int, Long) -> Unit,
) {
    // Seconds, kept within the slider's 0.1 to 1.5 range and turned into milliseconds only at tap
    // time, so 0.6 is sent as 600.
    var duration by remember { mutableFloatStateOf(0.6f) }
    // Stays null until the load finishes, so the tiles first show only the Panel background.
    var frame by remember { mutableStateOf<Bitmap?>(null) }
    // Load the preview frame off the main thread whenever the source changes
    LaunchedEffect(file, time) {
        // Keyed on file and time, so a new source restarts the load; the old frame stays on screen
        // until the new one arrives.
        frame = withContext(Dispatchers.IO) { videoThumbnail(file, time) }
    }
    val transition = rememberInfiniteTransition(label = "Übergangsvorschau")
    // Runs from 1 to 0 over 1200 ms, then reverses, so each preview plays forward and back without
    // end. Every tile reads this one value, so they move in step.
    val progress by transition.animateFloat(
        1f,
        0f,
        infiniteRepeatable(tween(1_200), RepeatMode.Reverse),
        label = "Vorschau",
    )
    CueSheet(dismiss) {
        Column(
            Modifier.height(224.dp).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Übergänge", style = MaterialTheme.typography.titleLarge)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The list position alone picks style and color, so reordering labels changes what
                // each tile applies.
                listOf("Ohne", "Schwarz", "Weiß", "Wischen", "Iris").forEachIndexed { index, label ->
                    val style = when (index) {
                        // Positions 0 to 2 all use "fade"; only their color or duration tells them
                        // apart.
                        3 -> "wipe"
                        4 -> "iris"
                        else -> "fade"
                    }
                    // Only position 2 gets white; "wipe" and "iris" also carry black.
                    val color = when (index) {
                        2 -> android.graphics.Color.WHITE
                        else -> android.graphics.Color.BLACK
                    }
                    Column(
                        Modifier
                            .width(72.dp)
                            .clickable {
                                // Position 0 sends a black fade of 0 ms, which is how "Ohne" is
                                // encoded. Other tiles truncate to whole milliseconds, e.g. 1.2 s
                                // gives 1200.
                                apply(style, color, if (index == 0) 0L else (duration * 1000).toLong())
                            },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier
                                .size(72.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Panel),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            frame?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                            // The first tile has no overlay and shows the bare frame.
                            if (index > 0) {
                                Canvas(Modifier.fillMaxSize()) {
                                    // A throwaway clip spanning 0 to 1000 ms carries this tile's
                                    // color and style, drawn at the shared progress over the
                                    // tile's full size.
                                    drawTransition(
                                        drawContext.canvas.nativeCanvas,
                                        VideoClip(
                                            start = 0L,
                                            end = 1_000L,
                                            fadeColor = color,
                                            fadeStyle = style,
                                        ),
                                        progress,
                                        size.width,
                                        size.height,
                                    )
                                }
                            }
                        }
                        Text(label, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            // String.format uses the device locale, so a German device shows 0,6 rather than 0.6.
            Text(
                "Dauer pro Seite · ${String.format("%.1f", duration)} s",
                style = MaterialTheme.typography.labelMedium,
            )
            // Moving the slider sends nothing by itself; the value takes effect at the next tile
            // tap.
            Slider(value = duration, onValueChange = { duration = it }, valueRange = 0.1f..1.5f)
        }
    }
}
