/*
 * Shows a horizontally scrolling row of editing buttons whose set depends on what the current
 * selection id matches in the project. Each tap does one of three things: it edits the project
 * through change, which also receives history, future and gesture; it opens the tools panel at a
 * tab index through openTools; or it sets picker to "image" or "audio". All editor state arrives
 * as Compose state holders, so the row keeps no state of its own beyond its scroll position.
 */
package de.valleza.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import java.util.UUID

/**
 * Every holder is read or written in place, so the caller owns the state, and changes made here
 * show up wherever else those holders are read.
 */
@Composable
fun VideoEditorRow(store: StudioStore, project: MutableState<EditProject>, selected: MutableState<String?>, player: ExoPlayer, history: SnapshotStateList<EditProject>, future: SnapshotStateList<EditProject>, gesture: MutableState<EditProject?>, activeClip: MutableIntState, position: MutableLongState, picker: MutableState<String?>, tab: MutableIntState, toolsOpen: MutableState<Boolean>) {
    // navigationBarsPadding sits outside horizontalScroll, so the inset stays fixed while the 10dp
    // inner padding scrolls with the buttons.
    Row(Modifier.navigationBarsPadding().horizontalScroll(rememberScrollState()).padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // When selected.value is null, no id matches, both flags stay false, and the default
        // action list is used.
        val audioSelected = project.value.audio.any { it.id == selected.value }
        // A layer counts only when its assetId is blank. A layer with an asset falls to the
        // default list but still gains Duplizieren and Nach vorne, so a selected text layer yields
        // nine buttons in all: six plus Entfernen, Duplizieren and Nach vorne.
        val layerSelected = project.value.layers.any { it.id == selected.value && it.assetId.isBlank() }
        // The offered actions depend on whether an audio clip, a text layer or nothing specific is selected
        val actions = buildList { addAll(when { audioSelected -> listOf("Schnitt", "Lautstärke", "Einfaden", "Ausfaden", "Audio", "Text", "PIP"); layerSelected -> listOf("Schnitt", "Schrift", "Animation", "Text", "PIP", "Audio"); else -> listOf("Schnitt", "PIP", "Text", "Audio", "Animation", "Look") }); if (selected.value != null) add("Entfernen"); if (project.value.layers.any { it.id == selected.value }) { add("Duplizieren"); add("Nach vorne") } }
        // Each label is also the key for the icon lookup and the click dispatch, so a renamed
        // label must be changed in all three places. Unmatched labels such as "Look" get the Tune
        // icon and open tools tab 3.
        actions.forEach { action ->
            val icon = when (action) { "Schnitt" -> Icons.Rounded.ContentCut; "PIP" -> Icons.Rounded.PhotoLibrary; "Audio" -> Icons.Rounded.MusicNote; "Animation" -> Icons.Rounded.AutoAwesome; "Text" -> Icons.Rounded.TextFields; "Entfernen" -> Icons.Rounded.DeleteOutline; "Schrift" -> Icons.Rounded.TextFields; "Duplizieren" -> Icons.Rounded.ContentCopy; "Nach vorne" -> Icons.Rounded.Layers; "Einfaden" -> Icons.Rounded.AutoAwesome; "Ausfaden" -> Icons.Rounded.AutoAwesome; "Lautstärke" -> Icons.Rounded.VolumeUp; else -> Icons.Rounded.Tune }
            // The fixed 68dp width keeps every button the same size, whatever the label length.
            Column(Modifier.width(68.dp).clickable {
                // Nach vorne moves the layer to the end of the layers list. Entfernen refuses to
                // remove the last video clip and sets store.error instead; after removing a clip
                // it seeks to position 0. Selection is cleared in every Entfernen branch,
                // including the error case. Duplizieren gives the copy a fresh UUID and selects
                // it, and it returns early if nothing matches.
                when (action) { "Nach vorne" -> project.value.layers.firstOrNull { it.id == selected.value }?.let { layer -> change(history, future, gesture, project, project.value.copy(layers = project.value.layers.filterNot { it.id == layer.id } + layer)) }
                "Animation" -> openTools(tab, toolsOpen, 4)
                "Schnitt" -> split(store, selected, project, position, history, future, gesture)
                "Schrift" -> openTools(tab, toolsOpen, 2)
                "Lautstärke" -> openTools(tab, toolsOpen, 1)
                "PIP" -> picker.value = "image"
                "Text" -> addText(store, project, position, history, future, gesture, selected, tab, toolsOpen)
                "Audio" -> picker.value = "audio"
                "Entfernen" -> { if (project.value.videoClips().any { it.id == selected.value }) { if (project.value.videoClips().size > 1) { change(history, future, gesture, project, project.value.copy(clips = project.value.videoClips().filterNot { it.id == selected.value })); seek(player, project, activeClip, position, 0) } else { store.error = "Mindestens ein Videoclip bleibt erforderlich." } } else if (project.value.audio.any { it.id == selected.value }) change(history, future, gesture, project, project.value.copy(audio = project.value.audio.filterNot { it.id == selected.value })) else change(history, future, gesture, project, project.value.copy(layers = project.value.layers.filterNot { it.id == selected.value })); selected.value = null }
                "Duplizieren" -> { val source = project.value.layers.firstOrNull { it.id == selected.value } ?: return@clickable; val copy = source.copy(id = UUID.randomUUID().toString()); change(history, future, gesture, project, project.value.copy(layers = project.value.layers + copy)); selected.value = copy.id }
                "Ausfaden" -> openTools(tab, toolsOpen, 1)
                "Einfaden" -> openTools(tab, toolsOpen, 1)
                else -> openTools(tab, toolsOpen, 3) } }.padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)) { Icon(icon, null, Modifier.size(24.dp)); Text(action, fontSize = 10.sp) }
        }
    }
}
