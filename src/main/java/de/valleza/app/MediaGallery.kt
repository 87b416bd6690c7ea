/*
 * Shows a media library screen with two sources (own and team media), importing, search, a folder
 * browser, a preview dialog and removal dialogs. `sync` first fetches team media into the
 * `library`, then reloads it. The importer copies picked files on the IO dispatcher and then
 * reloads. `MediaFolderBrowser` only sets the `preview`, `removal` and `folderRemoval` state, and
 * each non-null value opens its dialog below the column. When a folder is removed, `generation`
 * goes up, and the `key` block uses it to rebuild the browser.
 */
package de.valleza.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MediaGallery(store: StudioStore) {
    val context = LocalContext.current
    val dataRefreshVersion = store.dataRefreshVersion
    // A new `MediaLibrary` is built each time `store.dataRefreshVersion` changes; the other
    // remembered state, such as the search text and the chosen source, is kept.
    val library = remember(dataRefreshVersion) { MediaLibrary(context) }
    val scope = rememberCoroutineScope()
    // 0 selects own media and 1 selects team media; the chips, the import button and the browser
    // all read this value.
    var source by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf<StudioAsset?>(null) }
    var removal by remember { mutableStateOf<StudioAsset?>(null) }
    var folderRemoval by remember { mutableStateOf<MediaFolderNode?>(null) }
    // Only ever incremented; each change makes the `key` block below throw away and recreate the
    // folder browser.
    var generation by remember { mutableIntStateOf(0) }
    var search by remember { mutableStateOf("") }

    // Team media is loaded before `reload` so that the reload already sees the downloaded items.
    // On any exception, the library still reloads from local data and the offline notice is set. A
    // later successful sync clears that notice.
    suspend fun sync() {
        try {
            loadTeamMedia(library)
            library.reload()
            message = ""
        } catch (error: Exception) {
            // Fall back to the media that is already stored locally
            library.reload()
            message = "Offline: Bereits geladene Medien sind weiter verfügbar."
        }
    }

    // Keyed on `Unit`, so the initial sync runs once when the screen first enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { sync() }

    val importer =
            rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris
                ->
                scope.launch {
                    busy = true
                    try {
                        // Files are imported one after another; if one throws, the remaining URIs
                        // are skipped, and files imported before it stay imported.
                        withContext(Dispatchers.IO) {
                            uris.forEach { uri -> library.import(uri, "Eigene Medien") }
                        }
                        library.reload()
                        // After a successful import, the view switches to the own-media tab, where
                        // the new items are listed.
                        source = 0
                    } catch (error: Exception) {
                        // `busy` is still reset in `finally`, so the import button becomes usable
                        // again even after a failure.
                        store.error = error.localizedMessage
                    } finally {
                        busy = false
                    }
                }
            }

    // `local` true calls `remove` with only the asset, while false passes `false` as the second
    // argument; any exception is reported through `store.error`.
    fun remove(asset: StudioAsset, local: Boolean) {
        try {
            if (local) library.remove(asset)
            else library.remove(asset, false)
        } catch (error: Exception) {
            store.error = error.localizedMessage
        }
    }

    fun removeFolder(folder: MediaFolderNode, local: Boolean) {
        // Folders that are not of kind `media-folder` are also removed from the store under a
        // prefixed id; for example, kind "project" with id "42" becomes "team-42". The library
        // scope is removed for every kind.
        if (folder.kind != "media-folder") {
            store.removeItem(folder.kind, "team-${folder.id}", local)
        }
        library.removeScope(folder.kind, folder.id, local)
        generation += 1
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Bibliothek", style = MaterialTheme.typography.headlineSmall)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = source == 0, onClick = { source = 0 }, label = { Text("Eigene") })
            FilterChip(
                selected = source == 1,
                onClick = {
                    source = 1
                    scope.launch { sync() }
                },
                label = { Text("Team") }
            )
        }
        // Importing is offered only on the own-media tab.
        if (source == 0) {
            CueButton(
                onClick = { importer.launch(arrayOf("image/*", "audio/*")) },
                enabled = !busy,
                content = { Text("Medien importieren") }
            )
        }
        if (message.isNotBlank()) {
            Text(message, color = Muted, style = MaterialTheme.typography.bodySmall)
        }
        OutlinedTextField(
            search,
            { search = it },
            Modifier.fillMaxWidth(),
            label = { Text("Medien suchen") },
            singleLine = true,
            shape = RoundedCornerShape(28.dp)
        )
        // A new generation rebuilds the browser after a folder was removed
        key(generation) {
            // `weight(1f)` gives the browser all the column height left after the header, chips,
            // notice and search field.
            MediaFolderBrowser(
                library = library,
                source = source,
                query = search,
                modifier = Modifier.weight(1f),
                onSelect = { preview = it },
                onDeleteAsset = { removal = it },
                onDeleteFolder = { folderRemoval = it }
            )
        }
    }

    preview?.let {
        CueDialog(onClose = { preview = null }) {
            Text(it.name, style = MaterialTheme.typography.titleMedium)
            AssetPreview(library, it)
            TextButton({ preview = null }) { Text("Schließen") }
        }
    }
    // An asset counts as a team asset when its id starts with "team-". Whether it may be removed
    // for the team is decided by `store.canEditAsset`.
    removal?.let { asset ->
        RemoveDialog(
            Removal(
                kind = "asset",
                id = asset.id,
                title = asset.name,
                team = asset.id.startsWith("team-"),
                allowTeam = store.canEditAsset(asset.id)
            ),
            store,
            close = { removal = null },
            local = { remove(asset, true) },
            remoteDone = { remove(asset, false) }
        )
    }
    // Folder removals are always marked as team items, and their id carries the same "team-"
    // prefix that `removeFolder` builds.
    folderRemoval?.let { folder ->
        RemoveDialog(
            Removal(
                kind = folder.kind,
                id = "team-${folder.id}",
                title = folder.title,
                team = true,
                allowTeam =
                    when {
                        // Media folders need the "media" team right. Any other kind needs either
                        // the "projects" right or ownership of the project with the matching
                        // prefixed id.
                        folder.kind == "media-folder" -> store.teamRights.contains("media")
                        else ->
                            store.teamRights.contains("projects") ||
                                store.projects.any {
                                    it.id == "team-${folder.id}" &&
                                        it.ownerUserId == store.teamUserId
                                }
                    }
            ),
            store,
            close = { folderRemoval = null },
            local = { removeFolder(folder, true) },
            remoteDone = { removeFolder(folder, false) }
        )
    }

    // Shown only while an import is running, on top of the screen content.
    if (busy) CueLoading("Medien werden importiert")
}
