package de.valleza.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer

private class VideoEditor11(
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
) {
    @Composable
    fun Content() {
        Surface(color=Panel){ Column(Modifier.windowInsetsPadding(WindowInsets.systemBars).fillMaxSize()) {
    // The shared position is refreshed from the player on every callback, so the panels below read
    // the current playhead.
    Player(player){ p->
        position.longValue=p.currentPosition
        // Clip bounds are in microseconds while ExoPlayer positions are in milliseconds, hence the
        // division by 1000. For example, endUs 4,000,000 becomes 4000 ms.
        val i = activeClip.intValue
        // Jump to the next clip once playback passes the end of the current one
        if(i<project.value.clips.lastIndex&&p.currentPosition>=project.value.clips[i].endUs/1000)p.seekTo(project.value.clips[i+1].startUs/1000)
    }
    WavePanel(project)
    // The timeline shares history, future and gesture with the other editor parts, so its edits
    // join the same undo stack.
    TimelineEditor(project,selected,player,store,history,future,gesture,activeClip,position)
    TextStickerPanel(selected, project, position, picker, tab)
    FilterPanel(toolsOpen)
    PickerDialog(picker,project,store)
        } }
    }
}
