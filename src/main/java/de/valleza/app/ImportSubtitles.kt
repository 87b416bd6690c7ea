package de.valleza.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importSubtitles(
    store: StudioStore,
    context: Context,
    uri: Uri,
    project: MutableState<EditProject>,
    history: SnapshotStateList<EditProject>,
    future: SnapshotStateList<EditProject>,
    gesture: MutableState<EditProject?>,
    selected: MutableState<String?>,
) {
    try {
        val text =
            withContext(Dispatchers.IO) {
                // Keeps one character past the limit so oversized files can be detected.
                context.contentResolver.openInputStream(uri)?.bufferedReader()?.use {
                    // Reading stops mattering after 200,001 characters; one over the limit is
                    // enough to fail the size check below.
                    it.readText().take(200_001)
                } ?: error("Datei nicht lesbar")
            }
        // Files of up to 200,000 characters pass; anything longer is rejected before parsing.
        require(text.length <= 200_000) { "Untertiteldatei zu groß" }
        // Cues are parsed against the current project duration.
        val parsed = parseSrt(text, readProject(project).duration())
        // An empty parse result is reported as an error rather than recorded as an empty change.
        require(parsed.isNotEmpty()) { "Keine gültigen SRT-Untertitel gefunden." }
        change(
            history,
            future,
            gesture,
            project,
            readProject(project).copy(layers = readProject(project).layers + parsed),
        )
        // Selects the first parsed cue; the check above guarantees one exists.
        setSelected(selected, parsed.first().id)
    } catch (e: Exception) {
        store.error = e.localizedMessage
    }
}

private val srtTime = Regex("""(\d+):(\d{2}):(\d{2})[,.](\d{3})\s*-->\s*(\d+):(\d{2}):(\d{2})[,.](\d{3})""")

/**
 * Reads SRT cues (an optional number line, "hh:mm:ss,mmm --> hh:mm:ss,mmm", then the text lines)
 * as timed text layers. A cue without a valid time line or text, or one that starts at or past the
 * timeline's end, is skipped; a cue running past the end is cut there.
 */
internal fun parseSrt(text: String, durationMs: Long): List<VideoLayer> =
    text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n').split(Regex("""\n\s*\n""")).mapNotNull { block ->
        val lines = block.trim().lines()
        val timeLine = lines.indexOfFirst { srtTime.containsMatchIn(it) }.takeIf { it in 0..1 } ?: return@mapNotNull null
        val t = srtTime.find(lines[timeLine])!!.groupValues.drop(1).map(String::toLong)
        val start = t[0] * 3_600_000 + t[1] * 60_000 + t[2] * 1_000 + t[3]
        val end = (t[4] * 3_600_000 + t[5] * 60_000 + t[6] * 1_000 + t[7]).coerceAtMost(durationMs)
        val caption = lines.drop(timeLine + 1).joinToString("\n").trim()
        if (caption.isEmpty() || start >= end) null else VideoLayer(text = caption, start = start, end = end)
    }
