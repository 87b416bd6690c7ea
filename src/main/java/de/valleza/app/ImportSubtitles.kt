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
    gesture: MutableState<EditProject>,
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
        applyChange(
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
