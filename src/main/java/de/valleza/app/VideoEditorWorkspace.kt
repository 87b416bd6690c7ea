/*
 * Lays out the video editor's main screen. It shows the player preview with editable overlay
 * layers on top, then the waveform, timeline, text and sticker panel, filter panel, picker dialog
 * and a bottom row. Every panel gets the same project, selection, position and undo state
 * (history, future, gesture), so an edit made in one panel shows in the others. The player
 * callback turns player time into timeline position and moves playback on to the next clip.
 */
package de.valleza.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer

class VideoEditorWorkspace(
    private val project: MutableState<EditProject>,
    private val selected: MutableState<String?>,
    private val player: ExoPlayer,
    private val store: StudioStore,
    private val history: SnapshotStateList<EditProject>,
    private val future: SnapshotStateList<EditProject>,
    private val gesture: MutableState<EditProject?>,
    private val activeClip: MutableIntState,
    private val position: MutableLongState,
    private val picker: MutableState<String?>,
    private val tab: MutableIntState,
    private val toolsOpen: MutableState<Boolean>,
    private val library: MediaLibrary,
    private val sourceRatio: MutableFloatState,
) {
    @Composable
    fun Content() {
        Surface(color=Panel){ Column(Modifier.windowInsetsPadding(WindowInsets.systemBars).fillMaxSize()) {
    // A layer drag saves the project to gesture only when no gesture is already held, so the state
    // from before the drag is kept until onDone clears gesture. Deleting a layer also clears the
    // selection, so no id of a removed layer is left selected.
    Player(player, previewRatio(project.value, sourceRatio.floatValue), { EditorLayers(project.value, library, position.longValue, selected.value, onTitle = { selected.value = it.id; openTools(tab, toolsOpen, 0) }, onSelect = { selected.value = it }, onChange = { layer -> if (gesture.value == null) gesture.value = project.value; change(history, future, gesture, project, project.value.copy(layers = project.value.layers.map { if (it.id == layer.id) layer else it })) }, onDelete = { id -> change(history, future, gesture, project, project.value.copy(layers = project.value.layers.filterNot { it.id == id })); selected.value = null }, onDone = { gesture.value = null }) }){ p->
        position.longValue=project.value.timelineAt(p.currentPosition)
        // Clip bounds and ExoPlayer positions are both in milliseconds.
        val i = activeClip.intValue
        // Jump to the next clip once playback passes the end of the current one
        if(i<project.value.clips.lastIndex&&p.currentPosition>=project.value.clips[i].end){activeClip.intValue=i+1;p.seekTo(project.value.clips[i+1].start)}
    }
    WavePanel(project)
    TimelineEditor(project,selected,player,store,history,future,gesture,activeClip,position,{ picker.value = "audio" },{ addText(store, project, position, history, future, gesture, selected, tab, toolsOpen) })
    TextStickerPanel(selected, project, position, picker, tab, history, future, gesture)
    FilterPanel(toolsOpen, project, tab, history, future, gesture)
    PickerDialog(picker,project,store,position,history,future,gesture,selected)
    VideoEditorRow(store, project, selected, player, history, future, gesture, activeClip, position, picker, tab, toolsOpen)
        } }
    }
}
