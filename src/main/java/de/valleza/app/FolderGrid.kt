/*
 * Shows projects as a three-column grid of folder tiles that can be opened, reordered or deleted.
 * A long press turns on the shared editing flag. While it is set, the folder icons wobble, taps no
 * longer open projects, and each tile takes drag gestures and shows a delete button; Fertig turns
 * the flag off. A drop becomes a target index that is passed to store.moveProject. A delete tap
 * stores a pending Removal, which keeps RemoveDialog on screen until it is dismissed.
 */
package de.valleza.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
internal fun FolderGrid(
    projects: List<StudioProject>,
    store: StudioStore,
    showCreators: Boolean = false,
    open: (StudioProject) -> Unit
) {
    // editing is one flag for every tile. removal holds the item awaiting confirmation and is null
    // while no dialog is shown.
    var editing by remember { mutableStateOf(false) }
    var removal by remember { mutableStateOf<Removal?>(null) }
    val wobble = rememberInfiniteTransition(label = "Ordner bearbeiten")
    // Swings between -4 and 4 degrees over 180 ms, reversing each time. It keeps running, but the
    // icons only use it while editing.
    val angle by wobble.animateFloat(-4f, 4f, infiniteRepeatable(tween(180), RepeatMode.Reverse), label = "Wackeln")
    Column {
        if (editing) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                Text("Zum Verschieben ziehen", color = Muted, fontSize = 12.sp)
                TextButton(onClick = { editing = false }) { Text("Fertig") }
            }
        }
        // Rows hold three projects each, and index gives a project's position in the full list:
        // row 2, column 1 gives 7.
        projects.chunked(3).forEachIndexed { row, chunk ->
            Row(Modifier.fillMaxWidth()) {
                chunk.forEachIndexed { column, project ->
                    val index = row * 3 + column
                    // Keyed by project.id, so a drag offset is not carried over to another project
                    // that lands in this slot after a reorder.
                    var dragOffset by remember(project.id) { mutableStateOf(Offset.Zero) }
                    // Starts at 1x1 so the divisions in onDragEnd never divide by zero before the
                    // first measurement.
                    var cellSize by remember { mutableStateOf(IntSize(1, 1)) }
                    val projectIds = projects.map { it.id }
                    Box(
                        Modifier
                            .weight(1f)
                            .onSizeChanged { cellSize = it }
                            .graphicsLayer {
                                // Moves the tile only where it is drawn, so the row layout stays
                                // fixed while the finger drags.
                                translationX = dragOffset.x
                                translationY = dragOffset.y
                            }
                            .pointerInput(project.id, editing, projectIds) {
                                // The pointerInput keys restart this block when edit mode flips or
                                // the order changes, so the captured index matches the current
                                // list. Example drop: index 4 dragged 1.2 widths right and 0.6
                                // heights down gives targetColumn 5, targetRow 1 and target 8,
                                // clamped to lastIndex. The index is linear, so a sideways move
                                // past a row's end continues into the next row.
                                if (editing) detectDragGestures(
                                    onDragStart = { editing = true },
                                    onDragEnd = {
                                        // Snap the drop position to the grid cell it lands on
                                        val targetColumn = index + (dragOffset.x / cellSize.width).roundToInt()
                                        val targetRow = (dragOffset.y / cellSize.height).roundToInt()
                                        val target = (targetColumn + targetRow * 3).coerceIn(0, projects.lastIndex)
                                        if (target != index) store.moveProject(project.id, projects[target].id)
                                        dragOffset = Offset.Zero
                                    },
                                    onDragCancel = { dragOffset = Offset.Zero },
                                    onDrag = { change, amount -> change.consume(); dragOffset += amount }
                                )
                            },
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Each tile looks up its creator, delivery state and script counts again
                        // from store.
                        val creator = creatorForProject(store, project)
                        val done = projectDelivered(store, project.id)
                        val total = store.scripts.count { it.projectId == project.id }
                        // Counts this project's scripts for which hasRecording returns true; the
                        // lime line appears only when there is at least one.
                        val recorded = store.scripts.count { it.projectId == project.id && hasRecording(it, store) }
                        // Outside editing, a long press enters edit mode and a tap opens the
                        // project; while editing, the drag handler alone takes input.
                        Column(Modifier.fillMaxWidth()
                            .then(if (editing) Modifier else Modifier.combinedClickable(onLongClick = { editing = true }, onClick = { open(project) }))
                            .padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(contentAlignment = Alignment.Center) {
                                CreatorFolderIcon(
                                    creator = creator,
                                    showAvatar = showCreators,
                                    modifier = Modifier.graphicsLayer { rotationZ = if (editing) angle else 0f }
                                )
                                // Check mark overlaid in the centre of the folder when
                                // projectDelivered reports the project done.
                                if (done) Icon(Icons.Rounded.CheckCircle, "Projekt erledigt", Modifier.size(28.dp), tint = Color(0xFF79D99B))
                            }
                            Text(project.name, color = creatorTextColor(creator?.folderColor), fontSize = 13.sp, textAlign = TextAlign.Center, maxLines = 2)
                            // Uses the creator's name, or project.person if that name is blank.
                            // Without a creator it uses project.person, or "Lokal" when that is
                            // blank.
                            if (showCreators) Text(creator?.name?.ifBlank { project.person } ?: project.person.ifBlank { "Lokal" }, color = Muted, fontSize = 11.sp, textAlign = TextAlign.Center)
                            Text("$total Skripte", color = Muted, fontSize = 11.sp, textAlign = TextAlign.Center)
                            if (recorded > 0) Text("✓ $recorded aufgenommen", color = Lime, fontSize = 11.sp, textAlign = TextAlign.Center)
                        }
                        // Removal receives kind "project", the id, the name, whether the id starts
                        // with "team-", and store.canEditProject for this project.
                        if (editing) IconButton(
                            onClick = { removal = Removal("project", project.id, project.name, project.id.startsWith("team-"), store.canEditProject(project)) },
                            modifier = Modifier.align(Alignment.TopEnd).size(34.dp)
                        ) { Icon(Icons.Rounded.Delete, "Projekt löschen: ${project.name}", Modifier.size(20.dp), tint = Coral) }
                    }
                }
                // Pads a short last row with empty weighted spacers so its tiles keep a third of
                // the width: seven projects leave one tile and two spacers.
                repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    // The dialog's callbacks are dismiss, which clears removal, and two actions that call
    // store.removeItem with the pending kind and id, the second also passing false.
    removal?.let { pending -> RemoveDialog(pending, store, { removal = null }, { store.removeItem(pending.kind, pending.id) }, { store.removeItem(pending.kind, pending.id, false) }) }
}
