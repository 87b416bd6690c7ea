/*
 * Editor tools that change a shared EditProject held in a MutableState. Every edit goes through
 * change with the history, future and gesture states, so it can be undone, and panels that wrap
 * sliders run trackGesture on their whole area. The playhead position chooses where new text,
 * pictures and music begin, and the selected id chooses whether TextStickerPanel shows layer or
 * audio tools. WavePanel reads the project only to draw, decoding each music asset once through
 * audioPeaks and caching the result by asset id.
 */
package de.valleza.app

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adds a three-second text layer at the playhead as one undoable change, selects it and opens the
 * text tab; at the very end of the timeline there is no room for it.
 */
internal fun addText(store: StudioStore, project: MutableState<EditProject>, position: MutableLongState, history: SnapshotStateList<EditProject>, future: SnapshotStateList<EditProject>, gesture: MutableState<EditProject?>, selected: MutableState<String?>, tab: MutableIntState, toolsOpen: MutableState<Boolean>) {
    // At or past the end there is no room, so an error is set on the store and nothing changes.
    if (position.longValue >= project.value.duration()) { store.error = "Am Videoende ist kein Platz für Text."; return }
    // The layer lasts three seconds, cut at the end: with duration 10 000 and playhead 9 000 it
    // ends at 10 000, lasting 1 s.
    val layer = VideoLayer(text = "Text", start = position.longValue, end = (position.longValue + 3_000).coerceAtMost(project.value.duration()))
    change(history, future, gesture, project, project.value.copy(layers = project.value.layers + layer))
    // The new layer is selected after the change, so the text tab opens on it.
    selected.value = layer.id
    openTools(tab, toolsOpen, 0)
}

/**
 * Text and sticker tools: the layers shown at the playhead (tap to select), stickers and subtitles
 * to add, and the tools of the current tab for the selection: 0 text, 1 audio (the selected music
 * clip, else the original sound), 2 Schrift, 4 Animation. Tab 3 (Look) is FilterPanel's.
 */
@Composable
fun TextStickerPanel(selected: MutableState<String?>, project: MutableState<EditProject>, position: MutableLongState, picker: MutableState<String?>, tab: MutableIntState, history: SnapshotStateList<EditProject>, future: SnapshotStateList<EditProject>, gesture: MutableState<EditProject?>) {
    val layer = project.value.layers.firstOrNull { it.id == selected.value }
    // The selected id is looked up among both layers and audio clips; the when below checks the
    // clip first.
    val clip = project.value.audio.firstOrNull { it.id == selected.value }
    // Each edit is an undo step; a slider drag, like a drag on the tracks, is one.
    fun edit(value: VideoLayer) = change(history, future, gesture, project, project.value.copy(layers = project.value.layers.map { if (it.id == value.id) value else it }))
    // Same as the layer overload, for the project's audio clips.
    fun edit(value: AudioClip) = change(history, future, gesture, project, project.value.copy(audio = project.value.audio.map { if (it.id == value.id) value else it }))
    Column(Modifier.fillMaxWidth().heightIn(max = 260.dp).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp).pointerInput(Unit) { trackGesture(project, gesture) }, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
            // Start is inclusive and end exclusive, matching what the preview shows at the
            // playhead.
            project.value.layers.filter { position.longValue >= it.start && position.longValue < it.end }.forEach { l ->
                FilterChip(l.id == selected.value, { selected.value = l.id }, { Text(if (l.assetId.isEmpty()) l.text.take(18) else "Bild", maxLines = 1) })
            }
            // Setting the kind opens PickerDialog.
            TextButton({ picker.value = "image" }) { Text("＋ Sticker") }
            TextButton({ picker.value = "subtitles" }) { Text("＋ Untertitel (SRT)") }
        }
        when {
            // Tab 3 is drawn by FilterPanel, so nothing is shown here.
            tab.intValue == 3 -> Unit
            // A selected music clip takes every tab but 3.
            clip != null -> {
                EditorSlider("Lautstärke", clip.volume, 0f..1f) { edit(clip.copy(volume = it)) }
                // Fades are edited in seconds and stored in milliseconds: 1.5 becomes 1500.
                EditorSlider("Einfaden (s)", clip.fadeIn / 1000f, 0f..5f) { edit(clip.copy(fadeIn = (it * 1000).toLong())) }
                EditorSlider("Ausfaden (s)", clip.fadeOut / 1000f, 0f..5f) { edit(clip.copy(fadeOut = (it * 1000).toLong())) }
            }
            // With nothing selected only tab 1 has a tool, the original sound's volume.
            layer == null -> if (tab.intValue == 1) EditorSlider("Originalton", project.value.originalVolume, 0f..1f) { change(history, future, gesture, project, project.value.copy(originalVolume = it)) }
            // Animation applies to pictures and text alike, so it comes before the picture check.
            tab.intValue == 4 -> {
                // An empty key means no animation.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("" to "Keine", "pop" to "Pop").forEach { (key, label) -> FilterChip(layer.animation == key, { edit(layer.copy(animation = key)) }, { Text(label) }) } }
                EditorSlider("Einblenden (s)", layer.fadeIn / 1000f, 0f..2f) { edit(layer.copy(fadeIn = (it * 1000).toLong())) }
                EditorSlider("Ausblenden (s)", layer.fadeOut / 1000f, 0f..2f) { edit(layer.copy(fadeOut = (it * 1000).toLong())) }
            }
            // On any tab but 3 and 4, a picture layer shows only its opacity, and this slider
            // never goes below 0.1.
            layer.assetId.isNotEmpty() -> EditorSlider("Deckkraft", layer.alpha, 0.1f..1f) { edit(layer.copy(alpha = it)) }
            // Font, colour and appearance, for text layers only.
            tab.intValue == 2 -> {
                Row(Modifier.horizontalScroll(rememberScrollState())) { listOf("sans-serif-condensed", "sans-serif", "serif", "monospace").forEach { font -> FilterChip(layer.font == font, { edit(layer.copy(font = font)) }, { Text(font) }) } }
                Row { listOf(0xFFFFFFFF.toInt(), 0xFF000000.toInt(), 0xFFACECF2.toInt(), 0xFFD859C9.toInt(), 0xFFFFDB75.toInt()).forEach { color -> IconButton({ edit(layer.copy(color = color)) }) { Box(Modifier.size(24.dp).background(Color(color), CircleShape)) } } }
                // Given the project's duration as well as the layer.
                HookAppearance(layer, project.value.duration()) { edit(it) }
            }
            else -> OutlinedTextField(layer.text, { edit(layer.copy(text = it.take(1000))) }, Modifier.fillMaxWidth(), label = { Text("Text") })
        }
    }
}

/**
 * The Look tab (3) while the tools are open: format, crop, brightness, contrast and black and white.
 */
@Composable
fun FilterPanel(toolsOpen: MutableState<Boolean>, project: MutableState<EditProject>, tab: MutableIntState, history: SnapshotStateList<EditProject>, future: SnapshotStateList<EditProject>, gesture: MutableState<EditProject?>) {
    // Shows nothing unless the tools are open on tab 3.
    if (!toolsOpen.value || tab.intValue != 3) return
    // p is read only for display; the setters copy project.value, so several steps before a
    // recomposition build on one another.
    val p = project.value
    // Each change is an undo step; a slider drag is one.
    fun set(value: EditProject) = change(history, future, gesture, project, value)
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp).pointerInput(Unit) { trackGesture(project, gesture) }, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Fertig only closes the tools; the edits are already in the project.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Look", Modifier.weight(1f), fontWeight = FontWeight.SemiBold); TextButton({ toolsOpen.value = false }) { Text("Fertig") } }
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) { listOf("Original", "9:16", "1:1", "4:5", "16:9").forEach { ratio -> FilterChip(p.ratio == ratio, { set(project.value.copy(ratio = ratio)) }, { Text(ratio) }) } }
        SettingSwitch("Zuschneiden", "Füllt das Format ohne Ränder", p.crop) { set(project.value.copy(crop = it)) }
        // Brightness and contrast range from -1 to 1.
        EditorSlider("Helligkeit", p.brightness, -1f..1f) { set(project.value.copy(brightness = it)) }
        EditorSlider("Kontrast", p.contrast, -1f..1f) { set(project.value.copy(contrast = it)) }
        SettingSwitch("Schwarzweiß", "Entsättigt das ganze Video", p.monochrome) { set(project.value.copy(monochrome = it)) }
    }
}

/**
 * Picks a picture ("image") or music ("audio") from the media library or the device for the
 * playhead, or an SRT file ("subtitles"); each addition is one undoable change.
 */
@Composable
fun PickerDialog(picker: MutableState<String?>, project: MutableState<EditProject>, store: StudioStore, position: MutableLongState, history: SnapshotStateList<EditProject>, future: SnapshotStateList<EditProject>, gesture: MutableState<EditProject?>, selected: MutableState<String?>) {
    val context = LocalContext.current
    // Kept across recompositions and reloaded each time the dialog opens.
    val library = remember { MediaLibrary(context) }
    val scope = rememberCoroutineScope()
    // The launcher stays composed after the dialog closes, so the picked file still arrives.
    val pending = remember { mutableStateOf("") }
    val device = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { if (pending.value == "subtitles") importSubtitles(store, context, uri, project, history, future, gesture, selected) else importMediaFile(library, store, uri, position, project, history, future, gesture, selected) }
    }
    // The launcher and pending come before this return, so a result still arrives after the dialog
    // closes.
    val kind = picker.value ?: return
    LaunchedEffect(kind) { library.reload() }
    fun pick(asset: StudioAsset) {
        // Audio becomes music through addMusic; any other asset becomes a picture layer from the
        // playhead to the end of the timeline.
        if (asset.mime.startsWith("audio/")) addMusic(position, project, history, future, gesture, selected, asset)
        else VideoLayer(assetId = asset.id, x = .5f, y = .4f, start = position.longValue, end = project.value.duration()).let { layer -> change(history, future, gesture, project, project.value.copy(layers = project.value.layers + layer)); selected.value = layer.id }
        // Picking from the library closes the dialog.
        picker.value = null
    }
    AlertDialog(onDismissRequest = { picker.value = null },
        title = { Text(when (kind) { "audio" -> "Musik hinzufügen"; "subtitles" -> "Untertitel importieren"; else -> "Bild hinzufügen" }) },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                if (kind == "subtitles") Text("Wähle eine SRT-Datei; jeder Untertitel wird eine Textebene.", color = Muted)
                else library.assets.filter { it.mime.startsWith("$kind/") }.ifEmpty { Text("Noch keine passenden Medien in der Mediathek.", color = Muted); emptyList() }
                    .forEach { asset -> Text(asset.name, Modifier.fillMaxWidth().clickable { pick(asset) }.padding(vertical = 12.dp), fontSize = 15.sp) }
            }
        },
        confirmButton = { TextButton({ pending.value = kind; picker.value = null; device.launch(if (kind == "subtitles") "*/*" else "$kind/*") }) { Text("Vom Gerät wählen") } },
        dismissButton = { TextButton({ picker.value = null }) { Text("Abbrechen") } })
}

/**
 * The music clips' waveforms along the whole timeline, each drawn from its offset into the file.
 */
@Composable
fun WavePanel(project: MutableState<EditProject>) {
    val audio = project.value.audio
    // Without music clips the panel takes no space.
    if (audio.isEmpty()) return
    val context = LocalContext.current
    val library = remember { MediaLibrary(context) }
    // Asset id to (file length in ms, peaks), kept for as long as the panel is composed.
    val waves = remember { mutableStateMapOf<String, Pair<Long, FloatArray>>() }
    // Runs again when the set of music assets changes.
    LaunchedEffect(audio.map { it.assetId }.toSet()) {
        library.reload()
        // Decodes only assets not yet cached, each once even when several clips share it.
        audio.map { it.assetId }.distinct().filterNot(waves::containsKey).forEach { id ->
            val asset = library.assets.firstOrNull { it.id == id } ?: return@forEach
            // An asset that fails to decode gets no entry, so its clips draw nothing.
            withContext(Dispatchers.IO) { runCatching { audioPeaks(library.file(asset)) }.getOrNull() }?.let { waves[id] = it }
        }
    }
    val color = Lime
    Canvas(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 12.dp, vertical = 4.dp)) {
        // At least 1, so an empty project never divides by zero.
        val total = project.value.duration().coerceAtLeast(1L)
        audio.forEach { clip ->
            val (length, peaks) = waves[clip.assetId] ?: return@forEach
            // Timeline milliseconds map to x; a clip running past the end is cut at the timeline's
            // edge.
            val from = size.width * clip.start / total; val to = size.width * clip.end.coerceAtMost(total) / total
            var x = from
            while (x < to) {
                // The file time under x: at 300 px for 30 000 ms one pixel is 100 ms, so 30 px
                // into the clip reads offset + 3 000.
                val source = clip.offset + ((x - from) / size.width * total).toLong()
                // Time past the file's length draws flat. A 60 000 ms file with 400 peaks maps 3
                // 000 ms to peak 20.
                val peak = if (source < length) peaks[(source * peaks.size / length).toInt().coerceIn(0, peaks.lastIndex)] else 0f
                // A line centred on the middle; a peak of 1 spans the full height.
                drawLine(color, Offset(x, size.height / 2 * (1 - peak)), Offset(x, size.height / 2 * (1 + peak)), 2f)
                // One bar every 3 px.
                x += 3f
            }
        }
    }
}

/** Decodes an audio file once and keeps its loudest sample per slice: (length in ms, peaks 0..1). */
private fun audioPeaks(file: File, count: Int = 400): Pair<Long, FloatArray> {
    val extractor = MediaExtractor()
    try {
        extractor.setDataSource(file.absolutePath)
        // The first audio track is used; with none, first throws, and WavePanel catches it.
        val track = (0 until extractor.trackCount).first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/") }
        val format = extractor.getTrackFormat(track); extractor.selectTrack(track)
        // At least 1 µs, since it divides the slice index below.
        val durationUs = format.getLong(MediaFormat.KEY_DURATION).coerceAtLeast(1L)
        val peaks = FloatArray(count)
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        val info = MediaCodec.BufferInfo(); var inputDone = false
        try {
            // Raw decoding, with no surface.
            codec.configure(format, null, null, 0); codec.start()
            while (true) {
                // Feeds the decoder with a 10 ms wait; when the extractor has no samples left, it
                // queues the end-of-stream flag once.
                if (!inputDone) codec.dequeueInputBuffer(10_000).takeIf { it >= 0 }?.let { i ->
                    val size = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                    if (size < 0) { codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
                    else { codec.queueInputBuffer(i, 0, size, extractor.sampleTime, 0); extractor.advance() }
                }
                val out = codec.dequeueOutputBuffer(info, 10_000)
                // Negative values, such as a timeout or a format change, carry no data and are
                // skipped.
                if (out < 0) continue
                // 16-bit PCM: -32768 reads as a full peak of 1.
                val pcm = codec.getOutputBuffer(out)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                // Each buffer goes into the slice at its timestamp: 30 s into a 60 s file with 400
                // slices is slice 200.
                val slice = (info.presentationTimeUs * count / durationUs).toInt().coerceIn(0, count - 1)
                // Every sample in the buffer, all channels alike, can raise the slice's peak.
                while (pcm.hasRemaining()) peaks[slice] = max(peaks[slice], abs(pcm.get().toInt()) / 32768f)
                codec.releaseOutputBuffer(out, false)
                // Stops once the decoder itself reports end of stream, after the last data has
                // been read.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        } finally { codec.release() }
        // Length in milliseconds, the unit WavePanel measures offsets in.
        return durationUs / 1000 to peaks
    } finally { extractor.release() }
}
