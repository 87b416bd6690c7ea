/*
 * Shows the studio's project browser as one lazy list that switches between four levels: the
 * project list, one project's scripts, one script's details and takes, and a folder of takes whose
 * script no longer exists. ProjectWorkflow owns the navigation state and hands the MutableState
 * holders to the row composables, which change the level by writing to them. The system back and
 * the header arrow both close the innermost open level. hasRecording and taskState turn a script's
 * status and the store's takes into the colour and label shown in rows and headers, while deletion
 * and project creation run through dialogs drawn after the list.
 */
package de.valleza.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * False for any script marked "Korrektur nötig", even if it has a final video or takes; otherwise
 * a final video id, a "Fertig" or "Zur Freigabe" status, or a single stored take with this script
 * id is enough.
 */
fun hasRecording(s: Script, store: StudioStore): Boolean =
    s.status != "Korrektur nötig" &&
        (s.finalVideoId.isNotBlank() || s.status in listOf("Fertig", "Zur Freigabe") || store.takes.any { it.scriptId == s.id })

/**
 * Status wins over takes: an approved script reads "Freigegeben ✓" whether or not takes exist, and
 * only the remaining statuses look at the store's takes.
 */
fun taskState(s: Script, store: StudioStore): String = when (s.status) {
    "Zur Freigabe", "Fertig" -> "Freigegeben ✓"
    "Korrektur nötig" -> "Erneut aufnehmen"
    else -> if (store.takes.any { it.scriptId == s.id }) "Aufgenommen · nur auf diesem Gerät" else "Offen"
}

@Composable
fun ProjectWorkflow(
    store: StudioStore,
    initialProjectId: String?,
    onEdit: (Script) -> Unit,
    onStart: (Script) -> Unit,
    onTake: (Take) -> Unit
) {
    // The levels, innermost first, are the orphan folder, an open script and an open project; the
    // saveable holders survive recreation, while the dialogs, edit mode, the typed title and
    // lastProject start over.
    val orphanOpenState = rememberSaveable { mutableStateOf(false) }; var orphanOpen by orphanOpenState
    val removingState = remember { mutableStateOf<Removal?>(null) }; var removing by removingState
    val editingState = remember { mutableStateOf(false) }; var editing by editingState
    // Keyed on initialProjectId, so a new value from the caller replaces whatever project the user
    // had navigated to.
    val manualProjectIdState = rememberSaveable(initialProjectId) { mutableStateOf(initialProjectId) }; var manualProjectId by manualProjectIdState
    val scriptIdState = rememberSaveable { mutableStateOf<String?>(null) }; var scriptId by scriptIdState
    val allState = rememberSaveable { mutableStateOf(false) }; var all by allState
    val createState = remember { mutableStateOf(false) }; var create by createState
    var title by remember { mutableStateOf("") }
    // The last project that resolved, kept so the lookup below can still follow it after its id
    // disappears from the store.
    var lastProject by remember { mutableStateOf<StudioProject?>(null) }
    val projectId = manualProjectId
    // An own project that was moved into a team container is found again under its team id.
    val p = store.projects.firstOrNull { it.id == projectId }
        ?: lastProject?.takeIf { projectId == it.id && !it.id.startsWith("team-") }?.let { last ->
            store.projects.firstOrNull { it.id == "team-${remoteProjectId(last, store.teamUserId)}" }
        }
    // Looked up independently of p; the when below tests p == null before s, so script details
    // only show while their project also resolves.
    val s = store.scripts.firstOrNull { it.id == scriptId }
    // Enabled only while some level is open, so on the plain project list the back press goes to
    // the enclosing handler.
    BackHandler(orphanOpen || p != null || s != null) {
        when {
            orphanOpen -> orphanOpen = false
            s != null -> scriptId = null
            else -> manualProjectId = null
        }
    }
    // Runs each time the resolved project changes. Example: own project "abc" moved into a team is
    // no longer found as "abc", the fallback finds its team entry, and this effect rewrites
    // manualProjectId to that team id so later lookups hit directly and lastProject becomes the
    // team copy.
    LaunchedEffect(p?.id) {
        p?.let {
            lastProject = it
            manualProjectId = it.id
            store.markProjectSeen(it.id)
        }
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 20.dp),
        contentPadding = PaddingValues(vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { ProjectWorkflowHeader(s, p, orphanOpenState, scriptIdState, manualProjectIdState, createState) }
        when {
            orphanOpen -> item { ProjectWorkflowOrphanTakes(store, onTake)(this) }
            p == null -> {
                item { ProjectWorkflowFilterChips(allState)(this) }
                // Takes whose scriptId matches no script in the store; the folder row is added
                // only when at least one exists.
                val orphanTakes = store.takes.filter { t -> store.scripts.none { it.id == t.scriptId } }
                // Team projects owned by another user stay hidden unless the "all" filter is on;
                // own projects and team projects owned by store.teamUserId are always listed.
                val visibleProjects = store.projects.filterNot { it.id.let { pid -> pid.startsWith("team-") && !all && it.ownerUserId != store.teamUserId } }

                item { ProjectWorkflowProjectGrid(visibleProjects, store, manualProjectIdState, allState)(this) }
                if (orphanTakes.isNotEmpty()) item { ProjectWorkflowOrphanFolder(store, orphanTakes, orphanOpenState)(this) }
                // Checked against the filtered list, so the empty hint also shows when the filter
                // hides every project.
                if (visibleProjects.isEmpty()) item { ProjectWorkflowEmptyProjects() }
            }
            s == null -> {
                item { ProjectWorkflowProjectHeader(p, store, onEdit, editingState)(this) }
                // Rows follow each script's sequence value, not the order of the store's list.
                val projectScripts = store.scripts.filter { it.projectId == p.id }.sortedBy { it.sequence }
                items(projectScripts.size, key = ProjectWorkflowItemsKey({ (it as Script).id }, projectScripts), contentType = ProjectWorkflowItemsContentType(ProjectWorkflowItemsNullContentType, projectScripts)) { index ->
                    ProjectWorkflowScriptItem(projectScripts, index, store, scriptIdState, editingState, removingState)
                }
                // The delivery section is added only for projects the store lets this user edit.
                if (store.canEditProject(p)) item(key = "project-delivery") { ProjectDelivery(store, p) }
            }
            else -> {
                item { ProjectWorkflowScriptHeader(s, store) }
                item { ProjectWorkflowScriptActions(store, s, onStart, onEdit)(this) }
                item { ProjectWorkflowBlueprint() }
                item { ProjectWorkflowScriptTakes(store, onTake, s)(this) }
                // The preparation checklist disappears as soon as the store holds any take for
                // this script.
                if (store.takes.none { it.scriptId == s.id }) item { ProjectWorkflowTakeChecklist() }
            }
        }
    }
    // Drawn outside the list so it overlays every level; the two confirm callbacks differ only in
    // the extra false passed to removeItem.
    removing?.let { RemoveDialog(it, store, { removing = null }, { store.removeItem(it.kind, it.id) }, { store.removeItem(it.kind, it.id, false) }) }
    // Confirm is enabled only for a non-blank title, so the trimmed name is never empty; after
    // saving, manualProjectId points at the new project's id and the field is cleared for the next
    // dialog.
    if (create) AlertDialog(
        onDismissRequest = { create = false },
        confirmButton = { TextButton(onClick = { val created = StudioProject(name = title.trim()); store.saveProject(created); manualProjectId = created.id; title = ""; create = false }, enabled = title.isNotBlank()) { Text("Projekt erstellen") } },
        dismissButton = { TextButton(onClick = { create = false }) { Text("Abbrechen") } },
        title = { Text("Neues Projekt") },
        text = { OutlinedTextField(title, { title = it }, label = { Text("Projektname") }, shape = RoundedCornerShape(28.dp)) })
}

/** Back arrow and title of the open level; "Neues Projekt" only on the project list. */
@Composable
private fun ProjectWorkflowHeader(s: Script?, p: StudioProject?, orphanOpen: MutableState<Boolean>, scriptId: MutableState<String?>, manualProjectId: MutableState<String?>, create: MutableState<Boolean>) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    // The arrow closes the same innermost layer as the system back.
    if (orphanOpen.value || s != null || p != null) IconButton({ when { orphanOpen.value -> orphanOpen.value = false; s != null -> scriptId.value = null; else -> manualProjectId.value = null } }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }
    // The eyebrow tracks only whether a script is open, while the title shows the orphan folder
    // name, otherwise the open project's name, even when a script is open beneath it.
    Column(Modifier.weight(1f)) { Eyebrow(if (s != null) "Skript" else "Projekte"); SectionTitle(if (orphanOpen.value) "Aufnahmen ohne Skript" else p?.name ?: "Deine Projekte") }
    if (p == null && !orphanOpen.value) TextButton({ create.value = true }) { Text("+ Neues Projekt") }
}

@Composable
private fun ProjectWorkflowEmptyProjects() = EmptyState("Noch keine Projekte. Lege oben ein neues Projekt an.")

/** One script row: a tap opens it, a long press starts edit mode, which shows the delete button. */
@Composable
private fun ProjectWorkflowScriptItem(scripts: List<Script>, index: Int, store: StudioStore, scriptId: MutableState<String?>, editing: MutableState<Boolean>, removing: MutableState<Removal?>) {
    val script = scripts[index]
    // editing is one holder shared by all rows, so a long press on any row turns on the delete
    // button of every row.
    PanelCard(Modifier.fillMaxWidth().then(editWiggle(editing.value)).combinedClickable(onLongClick = { editing.value = true }, onClick = { scriptId.value = script.id })) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Lime marks rows that hasRecording counts as recorded; the rest, including scripts
            // needing correction, are muted.
            Column(Modifier.weight(1f)) { Text(script.numberedTitle(), style = MaterialTheme.typography.titleMedium); Text(taskState(script, store), color = if (hasRecording(script, store)) Lime else Muted, fontSize = 12.sp) }
            // The Removal carries the kind "script", the id, the title, whether the id starts with
            // "team-" and whether the store allows editing this script.
            if (editing.value) IconButton({ removing.value = Removal("script", script.id, script.title, script.id.startsWith("team-"), store.canEditScript(script)) }) { Icon(Icons.Rounded.Delete, "Skript löschen: ${script.title}", tint = Coral) }
        }
    }
}

@Composable
private fun ProjectWorkflowScriptHeader(s: Script, store: StudioStore) {
    SectionTitle(s.numberedTitle(), taskState(s, store))
    // The review note appears only when it is non-blank, in Coral.
    if (s.reviewNote.isNotBlank()) Text(s.reviewNote, color = Coral)
}

@Composable
private fun ProjectWorkflowBlueprint() = PanelCard(Modifier.fillMaxWidth()) {
    Text("Aufbau", style = MaterialTheme.typography.titleMedium)
    Text("Hook in den ersten 3 Sekunden · Kernaussage · Call to Action", color = Muted)
}

@Composable
private fun ProjectWorkflowTakeChecklist() = PanelCard(Modifier.fillMaxWidth()) {
    Text("Vor der ersten Aufnahme", style = MaterialTheme.typography.titleMedium)
    // Static list; the circle is plain text, not a checkbox, so nothing is ticked or stored.
    listOf("Licht von vorne", "Kamera auf Augenhöhe", "Ruhiger Raum, Ton prüfen", "Text einmal laut lesen").forEach { Text("○ $it", color = Muted) }
}

/**
 * The profile level reuses the settings screen with the same store.
 */
@Composable
fun WorkflowProfile(store: StudioStore) = SettingsScreen(store)
