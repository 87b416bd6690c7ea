/*
 * Draws an editor timeline with a time ruler, a video clip row, music and layer tracks, transition
 * buttons between video clips and a fixed centre line. Positions and widths are times multiplied
 * by scale, in dp, inside a horizontally scrolled column. Each edit callback reads current rather
 * than the captured project, copies it with one clip changed and passes the copy to change. Blocks
 * are drawn from project, so an edit shows only once a new project is passed in.
 */
package de.valleza.app

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CompareArrows
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * Holds the data and callbacks for one timeline; invoke must run inside a BoxWithConstraints
 * because it needs maxWidth and TopCenter alignment.
 */
class EditorTimelineContent(
    private val file: File,
    private val duration: Long,
    private val scroll: androidx.compose.foundation.ScrollState,
    private val scale: Float,
    private val project: EditProject,
    private val zoom: MutableFloatState,
    private val onMusic: () -> Unit,
    private val selected: String,
    private val select: (String) -> Unit,
    private val current: State<EditProject>,
    private val change: (EditProject) -> Unit,
    private val reorder: MutableState<Boolean>,
    private val frames: MutableState<List<Bitmap>>,
    private val onText: () -> Unit,
    private val library: MediaLibrary,
    private val onTransition: (Int) -> Unit,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Keyed on file, so ZoomToWidth runs again only when file changes, not on every
        // recomposition.
        LaunchedEffect(file) { ZoomToWidth(this@invoke, duration, zoom) }
        val edge = maxWidth / 2
        // Padding each side by half the width lets the start and end of the timeline scroll under
        // the centre line. At scroll s dp, time s / scale sits under that line. The 100dp floor
        // keeps a zero duration usable.
        Column(Modifier.fillMaxSize().horizontalScroll(scroll).padding(horizontal = edge, vertical = 0.dp).width((duration * scale).dp.coerceAtLeast(100.dp)), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                // Six labels at duration * it / 5, spread edge to edge; for duration 10000 they
                // read 0, 2000, 4000, 6000, 8000 and 10000, with integer division truncating.
                repeat(6) { Text(ScriptTools.duration(duration * it / 5), color = Muted, fontSize = 10.sp) }
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Video clips sit end to end with no offset and have no move callback. A start
                // trim stays in 0..end-100 and an end trim in start+100..latest.end, so every clip
                // keeps at least 100.
                project.videoClips().forEach { clip -> val isSelected = selected == clip.id; TimelineBlock("Video", isSelected, Modifier.width(((clip.end - clip.start) * scale).dp.coerceAtLeast(1.dp)), { select(clip.id) }, { delta -> current.value.let { latest -> change(latest.copy(clips = latest.videoClips().map { if (it.id == clip.id) it.copy(start = (it.start + delta).coerceIn(0L, it.end - 100)) else it })) } }, { delta -> current.value.let { latest -> change(latest.copy(clips = latest.videoClips().map { if (it.id == clip.id) it.copy(end = (it.end + delta).coerceIn(it.start + 100, latest.end)) else it })) } }, onReorder = { select(clip.id); reorder.value = true }, visual = { FrameStrip(frames) }, scale = scale) }
            }
            if (project.audio.isEmpty()) TimelineAdd("＋ Musik hinzufügen", onMusic)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // A start trim cannot go below start - offset (floored at 0), and offset moves by
                // the same amount. Example: start 2000, offset 500, delta -800 gives start 1500,
                // offset 0. A move keeps the length within 0..duration: a 3000..6000 clip moved by
                // 5000 with duration 10000 lands at 7000..10000.
                project.audio.forEach { clip -> val isSelected = selected == clip.id; TimelineBlock("♫ Audio", isSelected, Modifier.offset(x = (clip.start * scale).dp).width(((clip.end - clip.start) * scale).dp.coerceAtLeast(1.dp)), { select(clip.id) }, { delta -> current.value.let { latest -> change(latest.copy(audio = latest.audio.map { if (it.id == clip.id) { val value = (it.start + delta).coerceIn((it.start - it.offset).coerceAtLeast(0L), it.end - 100); it.copy(start = value, offset = it.offset + value - it.start) } else it })) } }, { delta -> current.value.let { latest -> change(latest.copy(audio = latest.audio.map { if (it.id == clip.id) it.copy(end = (it.end + delta).coerceIn(it.start + 100, duration)) else it })) } }, { delta -> current.value.let { latest -> change(latest.copy(audio = latest.audio.map { if (it.id == clip.id) { val value = (it.start + delta).coerceIn(0L, (duration - (it.end - it.start)).coerceAtLeast(0L)); it.copy(start = value, end = it.end + value - it.start) } else it })) } }, scale = scale) }
                // Width uses the end capped at duration. A block whose assetId is empty is
                // labelled as text, any other as PIP. A move first caps the length at duration,
                // then shifts the block by the same clamped amount as in the audio track.
                project.layers.forEach { layer -> val clipLength = minOf(layer.end, duration) - layer.start; val clipLabel = if (layer.assetId.isEmpty()) "T · ${layer.text}" else "PIP"; val isSelected = selected == layer.id; TimelineBlock(clipLabel, isSelected, Modifier.offset(x = (layer.start * scale).dp).width((clipLength * scale).dp.coerceAtLeast(1.dp)), { select(layer.id) }, { delta -> current.value.let { latest -> change(latest.copy(layers = latest.layers.map { if (it.id == layer.id) it.copy(start = (it.start + delta).coerceIn(0L, it.end - 100)) else it })) } }, { delta -> current.value.let { latest -> change(latest.copy(layers = latest.layers.map { if (it.id == layer.id) it.copy(end = (it.end + delta).coerceIn(it.start + 100, duration)) else it })) } }, { delta -> current.value.let { latest -> change(latest.copy(layers = latest.layers.map { if (it.id == layer.id) { val length = (it.end - it.start).coerceAtMost(duration); val value = (it.start + delta).coerceIn(0L, duration - length); it.copy(start = value, end = value + length) } else it })) } }, visual = { LayerBlock(layer, library) }, scale = scale) }
                TimelineAdd("＋ Text hinzufügen", onText)
            }
        }
        var offset = 0L
        // One button per boundary between consecutive video clips. With lengths 4000, 3000 and
        // 2000, buttons sit at 4000 and 7000 and pass index 0 and 1.
        project.videoClips().dropLast(1).forEachIndexed { index, clip ->
            offset += clip.end - clip.start; Box(Modifier.offset(x = edge + (offset * scale).dp - with(LocalDensity.current) { scroll.value.toDp() } - 12.dp, y = 30.dp).size(24.dp).background(MaterialTheme.colorScheme.onSurface, RoundedCornerShape(7.dp)).clickable { onTransition(index) }, Alignment.Center) { Icon(Icons.Rounded.CompareArrows, "Übergang bearbeiten", Modifier.size(17.dp), Ink) }
        }
        // Drawn last, so this centre line sits above the tracks.
        Box(Modifier.align(Alignment.TopCenter).width(2.dp).fillMaxHeight().background(MaterialTheme.colorScheme.onSurface))
    }
}
