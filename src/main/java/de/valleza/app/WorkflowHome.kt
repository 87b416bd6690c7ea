/*
 * Builds the home screen: a brand header, two swappable sections listing new team projects and the
 * user's projects, and a card for drafts that are not yet uploaded. WorkflowHome filters the
 * store's projects once and hands the filtered and "new" lists to each HomeSection, which renders
 * HomeProjectRow entries. One editing flag is created in WorkflowHome and shared with every
 * section and its drag handler. The section order comes from store.homeNewsFirst, so a drag that
 * changes that flag reorders the sections on the next recomposition.
 */
package de.valleza.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.NewReleases
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WorkflowHome(store: StudioStore, openProjects: () -> Unit, openProject: (String) -> Unit) {
    // Team projects are only shown to the team user who owns them
    val projects = store.projects.filter { !(it.id.startsWith("team-") && it.ownerUserId != store.teamUserId) }
    // A project is new if it or one of its scripts is a new team item
    val newItems = projects.filter { project -> store.newTeamItems.contains(project.id) || store.scripts.any { it.projectId == project.id && store.newTeamItems.contains(it.id) } }
    // The same MutableState object is passed down rather than its value, so the drag handlers can
    // switch edit mode on and off for the whole screen.
    val editing = remember { mutableStateOf(false) }; var editingCards by editing
    // The section names double as lazy item keys below, so when the order flips each section keeps
    // its own remembered drag offset instead of inheriting the other's.
    val order = if (store.homeNewsFirst) listOf("news", "projects") else listOf("projects", "news")
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp), contentPadding = PaddingValues(bottom = 80.dp), verticalArrangement = Arrangement.spacedBy(28.dp)) {
        item(key = "home-brand") { StudioBrand() }
        // Shown only while edit mode is on, directly under the brand and above both sections.
        if (editingCards) item { WorkflowHomeItemContent(editing)(this) }
        items(order.size, key = { order[it] }) { index ->
            HomeSection(order[index], store, projects, openProjects, newItems, editing, openProject, index)
        }
    // Appended after both sections, and only when at least one draft id is pending.
    if (store.pendingDraftIds.isNotEmpty()) item { PendingDrafts(store) }
    }
}

// One home section, "news" (new team projects) or "projects"; a long press and a vertical drag
// swap it with the other section.
@Composable private fun HomeSection(kind: String, store: StudioStore, projects: List<StudioProject>, openProjects: () -> Unit, newItems: List<StudioProject>, editing: MutableState<Boolean>, openProject: (String) -> Unit, index: Int) {
    // Offset in pixels for this section alone, drawn through graphicsLayer so dragging moves the
    // section without re-measuring the list.
    val dragY = remember { mutableFloatStateOf(0f) }
    val news = kind == "news"
    // Keying pointerInput on index restarts the gesture handler whenever the section changes
    // position, so it never works with a stale index.
    Column(Modifier.fillMaxWidth().graphicsLayer { translationY = dragY.floatValue }.pointerInput(index) { WorkflowHomeDragHandler(editing, dragY, index, store)(this) }) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(if (news) "Neuigkeiten" else "Deine Projekte", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            if (!news) TextButton(openProjects) { Text("Alle anzeigen") }
        }
        // The news section lists only newItems; the projects section lists every visible project,
        // new ones included.
        val rows = if (news) newItems else projects
        if (rows.isEmpty()) Text(if (news) "Keine neuen Projekte." else "Noch keine Projekte.", color = Muted, fontSize = 13.sp)
        rows.forEach { p -> HomeProjectRow(p, store, news) { openProject(p.id) } }
    }
}

// Drafts saved offline that still wait for the team server.
@Composable private fun PendingDrafts(store: StudioStore) = PanelCard(Modifier.fillMaxWidth()) {
    Text("Noch nicht übertragen", style = MaterialTheme.typography.titleMedium)
    // Pending ids with no matching script are skipped, so the heading can appear with no titles
    // under it.
    store.scripts.filter { it.id in store.pendingDraftIds }.forEach { Text(it.numberedTitle(), color = Muted) }
    if (store.draftSyncMessage.isNotBlank()) Text(store.draftSyncMessage, color = Coral, fontSize = 12.sp)
}

@Composable private fun HomeProjectRow(p: StudioProject, store: StudioStore, isNew: Boolean, open: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { open() }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // creator may be null, and then null is passed on as the folder color for both the icon
        // tint and the name color.
        val creator = creatorForProject(store, p)
        Icon(if (isNew) Icons.Rounded.NewReleases else Icons.Rounded.Folder, null, Modifier.size(28.dp), tint = if (isNew) Lime else creatorPalette(creator?.folderColor).fill)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(p.name, color = creatorTextColor(creator?.folderColor))
            // For a new project only its new scripts are counted: with three scripts of which one
            // is in newTeamItems, the row reads "1 neues Skript".
            val count = if (isNew) store.scripts.count { it.projectId == p.id && store.newTeamItems.contains(it.id) } else store.scripts.count { it.projectId == p.id }
            // A count of 0 for a new row means the project itself was listed because its own id is
            // in newTeamItems, hence "Neu zugewiesenes Projekt".
            val title = if (isNew) when {
                count == 1 -> "1 neues Skript"
                count > 0 -> "$count neue Skripte"
                else -> "Neu zugewiesenes Projekt"
            } else {
                "$count Skripte"
            }
            Text(title, color = Muted, fontSize = 12.sp)
        }
        Icon(Icons.Rounded.ChevronRight, null, tint = Muted)
    }
}
