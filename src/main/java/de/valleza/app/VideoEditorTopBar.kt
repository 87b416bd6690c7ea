/*
 * Draws the video editor's top bar with a back button, a title, an output-settings menu and an
 * export button. The menu changes outputHeight, fps and videoBitrate on the shared project state
 * after calling videoEditorPushUndo with the undo lists and gesture, so a preset change goes
 * through the same undo path as other edits. The back and export buttons pass the injected states
 * to videoEditorLeave and videoEditorRender, which do the leaving and rendering work. The busy
 * flag is read here only to enable or disable export.
 */
package de.valleza.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

class VideoEditorTopBar(
    private val project: MutableState<EditProject>,
    private val context: Context,
    private val take: Take,
    private val store: StudioStore,
    private val onBack: () -> Unit,
    private val player: ExoPlayer,
    private val exporter: VideoExporter,
    private val library: MediaLibrary,
    private val actualTake: Take,
    private val onExport: (Take) -> Unit,
    private val busy: MutableState<Boolean>,
    private val resolutionOpen: MutableState<Boolean>,
    private val history: SnapshotStateList<EditProject>,
    private val future: SnapshotStateList<EditProject>,
    private val gesture: MutableState<EditProject?>,
    private val progress: MutableState<Int>,
    private val pending: MutableState<String?>,
) {
    @Composable
    fun Content() {
            Row(Modifier.statusBarsPadding().fillMaxWidth().padding(horizontal=8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement=Arrangement.Start) {
        IconButton(onClick={ videoEditorLeave(onBack,busy,context,take,project,store) },content={ Icon(Icons.Default.ChevronLeft,null) })
        Text("Video bearbeiten",Modifier.weight(1f),fontSize=13.sp)
        // The label shows size in whole mebibytes, because fileBytes is divided by 1048576 with
        // integer division. For example, 5,000,000 bytes reads as 4 MB, and anything under 1 MiB
        // reads as 0 MB.
        Box(contentAlignment=Alignment.TopStart){ TextButton(onClick={ resolutionOpen.value=true },content={Text(project.value.run{"$outputHeight p · $fps fps · ${(fileBytes/1048576L)} MB"},fontSize=12.sp)})
            DropdownMenu(expanded=resolutionOpen.value,onDismissRequest={ resolutionOpen.value=false },content={
                fun apply(h:Int,f:Int,q:Int){
                    // The copy is built from the project as it was before videoEditorPushUndo ran.
                    // Only height, fps and bitrate change, and the menu closes afterwards.
                    val old=project.value
                    videoEditorPushUndo(project,history,future,gesture); project.value=old.copy(outputHeight=h,fps=f,videoBitrate=q); resolutionOpen.value=false
                }
                DropdownMenuItem(text={Text("4K · 60 fps · höchste Qualität")},onClick={ apply(2160,60,80_000_000) })
                DropdownMenuItem(text={Text("Full HD · 60 fps · Standard")},onClick={ apply(1080,60,18_000_000) })
                DropdownMenuItem(text={Text("HD · 30 fps · Sehr klein")},onClick={ apply(720,30,8_000_000) })
            })
        }
        // Export is disabled while busy is true, so this button cannot start a render while the
        // editor is busy.
        CueButton(
            onClick = { videoEditorRender(store, player, exporter, take, library, busy, project, progress, pending, context, actualTake, onExport) },
            enabled = !busy.value,
            shape = RoundedCornerShape(14.dp),
        ) { Icon(Icons.Default.FileDownload, null); Text("Exportieren") }
    }
    }
}
