/*
 * Shows recorded takes, first as a three-column grid of project folders and, once a folder is
 * opened or the screen starts in starred mode, as a list sorted newest first. Editing, selection
 * and delete state live in MutableState holders that are passed into each TakeItem, so rows and
 * the screen share them. Picked takes are joined by VideoExporter into a new mp4 in the store's
 * take directory, and the result is added to the store as a new take. While joining, a progress
 * dialog polls the exporter, and disposal of the list cancels any running export.
 */
package de.valleza.app

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * With no folder open and initialStarred false, only the folder grid is shown. Otherwise the take
 * list is shown; initialStarred skips the folder check and starts with the star filter on.
 */
@Composable
fun TakesScreen(store: StudioStore, initialStarred: Boolean = false, onOpen: (Take) -> Unit) {
    // The holder is kept next to the delegated var so TakeItem can write the same state from
    // inside a row.
    val editingState = remember { mutableStateOf(false) }; var editing by editingState
    val deleteState = remember { mutableStateOf<Take?>(null) }; var deleteTake by deleteState
    // Null means the folder overview, the blank string means takes without a project, and any
    // other value is a project id; rememberSaveable keeps it across configuration changes.
    var openProject by rememberSaveable { mutableStateOf<String?>(null) }

    // Android Back schließt den geöffneten Ordner und kehrt zur Ordnerübersicht zurück.
    BackHandler(enabled = openProject != null) { openProject = null }

    // Because of the early return, all state from onlyFavorites onward is created only while the
    // list branch is composed, and it is dropped when openProject goes back to null.
    if (openProject == null && !initialStarred) {
        Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            SectionTitle("Aufnahmen")
            LazyVerticalGrid(columns = GridCells.Fixed(3)) {
                // Each folder's count walks all takes and matches projectFor against the folder
                // id.
                itemsIndexed(store.projects) { _, name ->
                    ProjectItem(
                        name = name, selection = emptyList(),
                        count = store.takes.count { store.projectFor(it) == name.id },
                        openProject = openProject,
                        creating = false,
                        onCreate = {}, onOpen = { openProject = name.id }, onDelete = {}, onStart = {},
                    )
                }
                // The no-project folder is offered only when at least one take has a blank project
                // id.
                if (store.takes.any { store.projectFor(it).isBlank() }) {
                    item { FolderHint { openProject = it } }
                }
            }
        }
        return
    }

    var onlyFavorites by rememberSaveable { mutableStateOf(initialStarred) }
    // Ids are kept in tap order, and assemble maps them in that order, so it is also the order of
    // clips in the joined video.
    val pickState = remember { mutableStateOf<List<String>>(emptyList()) }; var pick by pickState
    val selectingState = remember { mutableStateOf(false) }; var selecting by selectingState
    var assembling by remember { mutableStateOf(false) }
    // Stays null until the first poll; the dialog then shows generic text instead of a percentage.
    var progressValue by remember { mutableStateOf<Int?>(null) }
    var askAssemble by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Remembered so that progress and cancel reach the same instance that export started on.
    val exporter = remember { VideoExporter(context) }
    var pendingOutput by remember { mutableStateOf<File?>(null) }
    var createdTake by remember { mutableStateOf<Take?>(null) }

    BackHandler(enabled = assembling) { /* Schnitt läuft: Zurück nicht möglich */ }

    // Ids no longer in the store are dropped. The output is named by a fresh UUID, and
    // pendingOutput is set before export starts so a cancel can pass the unfinished file. Closing
    // askAssemble swaps the confirm dialog for the progress dialog.
    fun assemble() {
        val selected = pick.mapNotNull { id -> store.takes.firstOrNull { it.id == id } }
        val newId = UUID.randomUUID().toString()
        val output = File(store.takeDirectory, "$newId.mp4")
        pendingOutput = output
        assembling = true
        askAssemble = false
        exporter.export(selected.map { store.takeFile(it) }, output) { error ->
            assembling = false; pendingOutput = null
            if (error == null) {
                // Scripts are joined by blank lines, durations are summed, and audio is set if any
                // part has it; takes of 10 s, 12 s and 8 s give durationMs 30000 and section "3
                // Takes kombiniert".
                val stitched = Take(
                    id = newId, scriptId = selected.first().scriptId,
                    title = selected.first().title + " · Schnitt",
                    fileName = output.name,
                    scriptSnapshot = selected.joinToString("\n\n") { it.scriptSnapshot },
                    durationMs = selected.sumOf { it.durationMs },
                    section = "${selected.size} Takes kombiniert",
                    hasAudio = selected.any { it.hasAudio },
                )
                // After saving, the selection is cleared and selecting mode ends before the result
                // dialog opens.
                store.addTake(stitched)
                pick = emptyList()
                selecting = false
                createdTake = stitched
            } else {
                // On failure pick and selecting are left as they were, so the same choice can be
                // joined again.
                store.error = "Zusammenfügen fehlgeschlagen: $error"
            }
        }
    }
    // Keyed on Unit, so it is registered once; onDispose runs when the list branch leaves
    // composition, cancelling an export and passing the unfinished output file.
    DisposableEffect(Unit) {
        onDispose {
            exporter.cancel(pendingOutput)
            assembling = false
            pendingOutput = null
        }
    }
    // Restarts whenever assembling changes; while true it polls every 300 ms, and when assembling
    // turns false the running loop is cancelled with the old effect.
    LaunchedEffect(assembling) {
        while (assembling) { progressValue = exporter.progress(); delay(300) }
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Starred mode has a null openProject, so the header shows "Favoriten" without a back
        // button; an id with no matching project, including the blank one, shows "Aufnahmen ohne
        // Skript".
        item { FolderHeader(openProject?.let { id -> store.projects.firstOrNull { it.id == id }?.name ?: "Aufnahmen ohne Skript" }) { openProject = null } }
        item {
            StarredHeader(
                active = onlyFavorites,
                onToggle = { onlyFavorites = !onlyFavorites },
                selecting = selecting,
                onStartSelect = { selecting = true },
            )
        }
        if (editing) item { EditingHeader { editing = false } }
        if (selecting) item { ChooseBar(pick, assembling, { askAssemble = true }) }
        // Checks the whole store, so a filter that hides every take shows an empty list rather
        // than EmptyState.
        if (store.takes.isEmpty()) item { EmptyState() }
        // Rows are keyed by take id, so each keeps its own remembered content when the filter or
        // sort moves it.
        items(store.takes.filter {
            (initialStarred || store.projectFor(it) == openProject) && (!onlyFavorites || it.starred)
        }.sortedByDescending { it.createdAt }, key = { it.id }) { take ->
            TakeItem(
                store, take = take, editing = editingState, selecting = selectingState,
                selected = pickState, deleting = deleteState,
                onClick = {
                    when {
                        // Selecting wins over editing, and opening happens only when neither
                        // applies and no export runs; tapping a picked id removes it, otherwise it
                        // is appended at the end.
                        selecting -> pick = if (take.id in pick) pick - take.id else pick + take.id
                        editing -> deleteTake = take
                        !assembling -> onOpen(take)
                    }
                },
            )
        }
    }

    // The dialog stays while deleteTake is set; its local action removes the take from the store.
    deleteTake?.let { take ->
        RemoveDialog(
            item = Removal("take", take.id, take.title, false, false),
            store = store,
            close = { deleteTake = null },
            local = { store.removeTake(take) },
        )
    }
    // Confirming calls assemble, which closes this dialog itself.
    if (askAssemble) {
        AlertDialog(
            onDismissRequest = { askAssemble = false },
            title = { Text("Takes zusammenfügen?") },
            text = {
                Text(
                    "Die Takes werden in der kuratierten Reihenfolge mit Anschluss-Schnitt zu einem Video vereint. Das erzeugt bei langen Aufnahmen eine große Datei.",
                    color = Muted,
                )
            },
            confirmButton = { TextButton(onClick = { assemble() }) { Text("Zusammenfügen") } },
            dismissButton = { TextButton(onClick = { askAssemble = false }) { Text("Abbrechen") } },
        )
    }
    // Tapping outside does nothing; Abbrechen cancels with the pending file and sets assembling
    // false, which also ends the polling loop.
    if (assembling) {
        AlertDialog(
            onDismissRequest = { /* nicht wegtappbar */ },
            confirmButton = {
                TextButton(onClick = { exporter.cancel(pendingOutput); assembling = false }) { Text("Abbrechen") }
            },
            title = { Text("Schnitt wird erstellt …") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // No progress argument is given, so the bar stays indeterminate and the
                    // percentage appears only as text.
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text(progressValue?.let { "$it % verarbeitet" } ?: "Takes werden verarbeitet …")
                }
            },
        )
    }
    // Öffnen clears the dialog first and then hands the new take to onOpen.
    createdTake?.let { take ->
        AlertDialog(
            onDismissRequest = { createdTake = null },
            title = { Text("Zusammengefügtes Video fertig") },
            text = { Text("Die Auswahl wurde als neuer Take gespeichert.", color = Muted) },
            confirmButton = { TextButton(onClick = { createdTake = null; onOpen(take) }) { Text("Öffnen") } },
            dismissButton = { TextButton(onClick = { createdTake = null }) { Text("Schließen") } },
        )
    }
}

/**
 * produceState is keyed on the absolute path, so a new file restarts loading; the frame is read on
 * Dispatchers.IO and starts as null.
 */
@Composable
fun TakeThumb(file: File, modifier: Modifier = Modifier) {
    val thumb by produceState<Bitmap?>(null, file.absolutePath) {
        value = withContext(Dispatchers.IO) { videoThumbnail(file) }
    }
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(Ink), contentAlignment = Alignment.Center) {
        // Shows the play icon while the thumbnail is loading or when `videoThumbnail` returns null.
        thumb?.let { Image(it.asImageBitmap(), "Videovorschau", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            ?: Icon(Icons.Rounded.PlayCircle, null, tint = Muted)
    }
}

/** A project folder in the takes overview; a tap opens its takes. */
@Composable
fun ProjectItem(name: StudioProject, selection: List<String>, count: Int, openProject: String?, creating: Boolean, onCreate: () -> Unit, onOpen: () -> Unit, onDelete: () -> Unit, onStart: () -> Unit) =
    ProjectFolder(name, "$count Videos", video = true, click = onOpen)

/** The folder of takes without a project; it opens with the blank project id. */
@Composable
fun FolderHint(open: (String) -> Unit) = ProjectFolder(StudioProject("", "Aufnahmen ohne Skript"), "Ohne Projekt", 1, video = true) { open("") }

/**
 * A null title marks the starred view, which gets no back button.
 */
@Composable
fun FolderHeader(title: String?, back: () -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
    if (title != null) IconButton(back) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück") }
    SectionTitle(title ?: "Favoriten")
}

/**
 * The select button hides once selecting starts; only a successful join ends selecting again.
 */
@Composable
fun StarredHeader(active: Boolean, onToggle: () -> Unit, selecting: Boolean, onStartSelect: () -> Unit) = Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
    FilterChip(active, onToggle, { Text("Nur mit Stern") }, leadingIcon = { Icon(Icons.Rounded.Star, null) })
    if (!selecting) TextButton(onStartSelect) { Text("Auswählen") }
}

@Composable
fun EditingHeader(done: () -> Unit) = Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
    Text("Aufnahmen löschen", color = Muted)
    TextButton(done) { Text("Fertig") }
}

/**
 * The join button is disabled with no picks or while an export runs.
 */
@Composable
fun ChooseBar(pick: List<String>, busy: Boolean, join: () -> Unit) = Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
    Text("${pick.size} ausgewählt", color = Muted)
    CueButton(join, enabled = pick.isNotEmpty() && !busy) { Text("Takes zusammenfügen") }
}

/** A take row; a long press starts editing (deleting), the body is TakeItemContent. */
@Composable
fun TakeItem(store: StudioStore, take: Take, editing: MutableState<Boolean>, selecting: MutableState<Boolean>, selected: MutableState<List<String>>, deleting: MutableState<Take?>, onClick: () -> Unit) =
    Surface(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).combinedClickable(onClick = onClick, onLongClick = { editing.value = true }), RoundedCornerShape(24.dp), Panel) {
        // remember calls TakeItemContent once per store and take pair and caches its result; the
        // trailing parentheses invoke that cached value on each recomposition of the row.
        remember(store, take) { TakeItemContent(store, take, editing, deleting, selecting, selected) }()
    }
