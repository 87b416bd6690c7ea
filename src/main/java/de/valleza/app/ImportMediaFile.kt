/*
 * Imports a picked file as an asset on the IO dispatcher, reloads the library, then adds the asset
 * to the edit project. A MIME type starting with "audio/" becomes an AudioClip through addMusic;
 * any other type becomes a VideoLayer. Both run from the playhead to the project's current
 * duration. Both go through change with the history, future and gesture states as one undoable
 * step, and the new item is then selected. An Exception thrown anywhere in the import is caught
 * and its message stored in store.error.
 */
package de.valleza.app

import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importMediaFile(
    library: MediaLibrary,
    store: StudioStore,
    uri: Uri,
    position: MutableLongState,
    project: MutableState<EditProject>,
    history: SnapshotStateList<EditProject>,
    future: SnapshotStateList<EditProject>,
    gesture: MutableState<EditProject?>,
    selected: MutableState<String?>,
) {
    try {
        val asset =
            withContext(Dispatchers.IO) { importMediaAsset(library, uri) }
        library.reload()
        if (asset.mime.startsWith("audio/")) {
            addMusic(position, project, history, future, gesture, selected, asset)
        } else {
            val layer =
                VideoLayer(
                    assetId = asset.id,
                    x = 0.5f,
                    y = 0.4f,
                    start = position.longValue,
                    end = readProject(project).duration(),
                )
            // The layer is appended, so it comes after every existing layer in the list.
            change(
                history,
                future,
                gesture,
                project,
                readProject(project).copy(layers = readProject(project).layers + layer),
            )
            setSelected(selected, layer.id)
        }
    } catch (e: Exception) {
        // localizedMessage may be null, so store.error can be set to null here.
        store.error = e.localizedMessage
    }
}

internal fun readProject(project: MutableState<EditProject>) = project.value

internal fun setSelected(selected: MutableState<String?>, id: String?) { selected.value = id }

/**
 * Lays the music from the playhead to the end of the timeline as one undoable change and selects
 * the new clip.
 */
internal fun addMusic(position: MutableLongState, project: MutableState<EditProject>, history: SnapshotStateList<EditProject>, future: SnapshotStateList<EditProject>, gesture: MutableState<EditProject?>, selected: MutableState<String?>, asset: StudioAsset) {
    val clip = AudioClip(assetId = asset.id, start = position.longValue, end = readProject(project).duration())
    change(history, future, gesture, project, readProject(project).copy(audio = readProject(project).audio + clip))
    setSelected(selected, clip.id)
}
