/*
 * Two composables show takes recorded without a script: a folder tile with a video count, and a
 * list with one row per take. Each keeps its own editing flag, set by a long press and cleared by
 * the "Fertig" button. While editing, the screen shows delete buttons and applies editWiggle to
 * the thumbnails. A delete tap does not remove anything at once: it opens RemoveDialog, and only
 * that dialog's second callback calls store.removeTake.
 */
package de.valleza.app

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.DateFormat
import java.util.Date

@Composable
fun RecordingFolder(store: StudioStore, takes: List<Take>, open: () -> Unit) {
    // Both flags live only while this composable stays in composition; confirm controls whether
    // the dialog for deleting the whole folder is shown.
    var editing by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (editing) TextButton(onClick = { editing = false }) { Text("Fertig") }
        Box(modifier = Modifier.width(150.dp), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxWidth().combinedClickable(onClick = open, onLongClick = { editing = true }).padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(modifier = Modifier.then(editWiggle(editing))) {
                    Icon(Icons.Rounded.Folder, contentDescription = null, modifier = Modifier.size(72.dp), tint = BrandPurple)
                    Icon(
                        Icons.Rounded.Videocam,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier.align(Alignment.Center).size(26.dp)
                    )
                }
                Text("Aufnahmen ohne Skript", fontSize = 13.sp, textAlign = TextAlign.Center)
                // The label comes straight from the list size, so three takes show "3 Videos" and
                // an empty list shows "0 Videos".
                Text("${takes.size} Videos", color = Muted, fontSize = 12.sp)
            }
            if (editing) {
                // The button is aligned to the top-right corner of the 150 dp box, so it overlaps
                // the tile instead of taking layout space.
                IconButton(onClick = { confirm = true }, modifier = Modifier.align(Alignment.TopEnd)) {
                    Icon(
                        Icons.Rounded.Delete,
                        contentDescription = "Aufnahmen-Ordner löschen",
                        tint = Coral
                    )
                }
            }
        }
    }
    if (confirm) {
        // The first callback only hides the dialog, while the second deletes every take and leaves
        // edit mode.
        RemoveDialog(Removal("take-folder", "", "Aufnahmen ohne Skript", false, false), store, { confirm = false }, {
            // The loop runs over a copy made by toList, so it does not walk a list that removeTake
            // may change while it iterates.
            takes.toList().forEach(store::removeTake)
            editing = false
        })
    }
}
@Composable
fun RecordingList(store: StudioStore, takes: List<Take>, open: (Take) -> Unit) {
    var editing by remember { mutableStateOf(false) }
    // This holds the take that is waiting for confirmation, and null means no dialog is shown; a
    // single slot means only one deletion can be pending at a time.
    var deleting by remember { mutableStateOf<Take?>(null) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (editing) TextButton(onClick = { editing = false }) { Text("Fertig") }
        takes.forEach { take ->
            key(take.id) {
                Row(
                    modifier = Modifier.fillMaxWidth().combinedClickable(
                        onClick = { if (!editing) open(take) },
                        onLongClick = { editing = true }
                    ).padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TakeThumb(
                        store.takeFile(take),
                        modifier = Modifier.size(60.dp).then(editWiggle(editing))
                    )
                    Spacer(Modifier.width(12.dp))
                    // The weight lets the text column take the leftover width, which pushes the
                    // trailing icon to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(take.title)
                        Text(
                            "${ScriptTools.duration(take.durationMs)} · ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(take.createdAt))}",
                            color = Muted,
                            fontSize = 12.sp
                        )
                    }
                    if (editing) {
                        IconButton(onClick = { deleting = take }) {
                            Icon(
                                Icons.Rounded.Delete,
                                contentDescription = "Aufnahme löschen: ${take.title}",
                                tint = Coral
                            )
                        }
                    } else {
                        Icon(Icons.Rounded.ChevronRight, contentDescription = null)
                    }
                }
            }
        }
        // The empty message appears below the "Fertig" button if edit mode is on.
        if (takes.isEmpty()) Text("Keine Aufnahmen in diesem Ordner", color = Muted)
    }
    // Confirming removes only this take and does not touch editing, so the list stays in edit mode
    // for further deletions.
    deleting?.let { take ->
        RemoveDialog(Removal("take", take.id, take.title, false, false), store, { deleting = null }, { store.removeTake(take) })
    }
}
