/*
 * Renders one row for a recorded take: a thumbnail, the title, section, duration and creation
 * time, and a trailing control picked by mode. Shared MutableState flags from the caller choose
 * that control. In editing mode it is a delete button, in choose mode a numbered badge built from
 * selection, and otherwise a star toggle that calls store.star. The row reads editing, choose and
 * selection but never writes them. It writes deleting only through the delete button.
 */
package de.valleza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class TakeItemContent(private val store: StudioStore, private val take: Take, private val editing: MutableState<Boolean>, private val deleting: MutableState<Take?>, private val choose: MutableState<Boolean>, private val selection: MutableState<List<String>>) {
    @Composable
    operator fun invoke() {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            val file = store.takeFile(take)
            // Passing editing.value makes the thumbnail's modifier follow edit mode on every
            // recomposition.
            TakeThumb(file, Modifier.width(72.dp).height(98.dp).then(editWiggle(editing.value)))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(take.title, fontWeight = FontWeight.SemiBold, maxLines = 2)
                Text(take.section, color = Muted, fontSize = 12.sp, maxLines = 1)
                // Date treats createdAt as epoch milliseconds, and the German pattern prints
                // day.month. and a 24-hour time with no year.
                Text("${ScriptTools.duration(take.durationMs)} · ${SimpleDateFormat("dd.MM. · HH:mm", Locale.GERMAN).format(Date(take.createdAt))}", color = Muted, fontSize = 11.sp)
                if (!take.hasAudio) Text("Ohne Ton", color = Coral, fontSize = 11.sp)
            }
            when {
                // Editing is checked first, so when editing and choose are both true the delete
                // button wins. remember(take) keeps one click lambda until the take changes.
                editing.value -> IconButton(onClick = remember(take) { TakeDeleteLambda(take, deleting) }, content = TakeDeleteContent(take))
                choose.value -> {
                    // indexOf gives -1 for a take that was not picked, so adding 1 yields 0 there
                    // and a 1-based position otherwise, for example 3 for the third picked id.
                    val index = selection.value.indexOf(take.id) + 1
                    Surface(shape = RoundedCornerShape(50), color = if (index > 0) Lime else Ink, content = TakeSelectionContent(index))
                }
                else -> IconButton(onClick = remember(store, take) { TakeStarLambda(store, take) }, content = TakeStarContent(take))
            }
        }
    }
}

/**
 * The click only records the take as pending in deleting; the row removes nothing itself.
 */
private fun TakeDeleteLambda(take: Take, deleting: MutableState<Take?>): () -> Unit = { deleting.value = take }

/**
 * The content description names the take so each row's button is told apart.
 */
private fun TakeDeleteContent(take: Take): @Composable () -> Unit = { Icon(Icons.Rounded.Delete, "Aufnahme löschen: ${take.title}", tint = Coral) }

// The badge shows the 1-based order in which the take was picked; unpicked takes show an empty badge.
private fun TakeSelectionContent(index: Int): @Composable () -> Unit = {
    Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) { if (index > 0) Text("$index", color = Ink, fontWeight = FontWeight.Bold) }
}

// The trailing button of a row in normal mode stars or unstars the take.
private fun TakeStarLambda(store: StudioStore, take: Take): () -> Unit = { store.star(take) }

private fun TakeStarContent(take: Take): @Composable () -> Unit = { TakeReviewStarActionIcon(take) }
