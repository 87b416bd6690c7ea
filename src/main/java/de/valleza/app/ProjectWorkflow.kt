package de.valleza.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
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
 * "Korrektur nötig" always counts as not recorded, even when takes or a final video exist.
 * Otherwise a final video, an approved status or any local take counts.
 */
fun hasRecording(s: Script, store: StudioStore): Boolean =
    s.status != "Korrektur nötig" &&
        (s.finalVideoId.isNotBlank() || s.status in listOf("Fertig", "Zur Freigabe") || store.takes.any { it.scriptId == s.id })

/**
 * Local takes only matter for statuses other than approved or needing correction, and they exist
 * only on this device.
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
    var orphanOpen by rememberSaveable { mutableStateOf(false) }
    var removing by remember { mutableStateOf<Removal?>(null) }
    var editing by remember { mutableStateOf(false) }
    // Keyed on initialProjectId, so a new incoming id replaces any saved selection instead of
    // being ignored.
    var manualProjectId by rememberSaveable(initialProjectId) { mutableStateOf(initialProjectId) }
    var scriptId by rememberSaveable { mutableStateOf<String?>(null) }
    var all by rememberSaveable { mutableStateOf(false) }
    var create by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("") }
    var lastProject by remember { mutableStateOf<StudioProject?>(null) }
    val projectId = manualProjectId
    // An own project that was moved into a team container is found again under its team id.
    val p = store.projects.firstOrNull { it.id == projectId }
        ?: lastProject?.takeIf { projectId == it.id && !it.id.startsWith("team-") }?.let { last ->
            store.projects.firstOrNull { it.id == "team-${remoteProjectId(last, store.teamUserId)}" }
        }
    val s = store.scripts.firstOrNull { it.id == scriptId }
    // Back closes the innermost open layer first: the unassigned-takes notice, then the open
    // script, then the project. It is only intercepted while one of them is open.
    BackHandler(orphanOpen || p != null || s != null) {
        when {
            orphanOpen -> orphanOpen = false
            s != null -> scriptId = null
            else -> manualProjectId = null
        }
    }
    // Runs again whenever the resolved project id changes. If the project was found under its team
    // id, manualProjectId is switched to that id, so later lookups match directly. lastProject
    // keeps the last resolved project for the team-id lookup above.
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
        item { ProjectWorkflowHeader(s, p, orphanOpen, scriptId, manualProjectId, create) }
        when {
            orphanOpen -> item { ProjectWorkflowOrphanNotice(store, onTake) }
            p == null -> {
                item { ProjectWorkflowNoProjects(all) }
                // Takes whose script no longer exists; the unassigned section appears only when
                // there is at least one.
                val orphanTakes = store.takes.filter { t -> store.scripts.none { it.id == t.scriptId } }
                // Team projects owned by another user are hidden unless "all" is set. Own and
                // non-team projects are always listed.
                val visibleProjects = store.projects.filterNot { it.id.let { pid -> pid.startsWith("team-") && !all && it.ownerUserId != store.teamUserId } }

                item { ProjectWorkflowProjectList(visibleProjects, store, manualProjectId, all) }
                if (orphanTakes.isNotEmpty()) item { ProjectWorkflowUnassigned(store, orphanTakes, orphanOpen) }
                if (visibleProjects.isEmpty()) item { ProjectWorkflowEmptyProjects() }
            }
            s == null -> {
                item { ProjectWorkflowProjectHeader(p, store, onEdit, editing) }
                val projectScripts = store.scripts.filter { it.projectId == p.id }.sortedBy { it.order }
                // Script ids are used as keys, so rows keep their state when the order changes.
                items(projectScripts.size, key = { projectScripts[it].id }) { index ->
                    ProjectWorkflowScriptItem(projectScripts, index, store, scriptId, editing, removing)
                }
                if (store.canEditProject(p)) item(key = "project-delivery") { ProjectWorkflowDelivery(store, p) }
            }
            else -> {
                item { ProjectWorkflowScriptHeader(s, store) }
                item { ProjectWorkflowScriptActions(store, s, onStart, onEdit) }
                item { ProjectWorkflowBlueprint() }
                item { ProjectWorkflowTakes(store, onTake, s) }
                // The checklist appears only until the first take for this script exists.
                if (store.takes.none { it.scriptId == s.id }) item { ProjectWorkflowTakeChecklist() }
            }
        }
    }
    removing?.let { RemoveDialog(it, store, { removing = null }, { store.removeItem(it.kind, it.id) }, { store.removeItem(it.kind, it.id, false) }) }
    // The title is trimmed and must not be blank. After saving, the new project opens straight
    // away and the field is cleared for the next dialog.
    if (create) AlertDialog(
        onDismissRequest = { create = false },
        confirmButton = { TextButton(onClick = { val created = StudioProject(title = title.trim()); store.saveProject(created); manualProjectId = created.id; title = ""; create = false }, enabled = title.isNotBlank()) { Text("Projekt erstellen") } },
        dismissButton = { TextButton(onClick = { create = false }) { Text("Abbrechen") } },
        title = { Text("Neues Projekt") },
        text = { OutlinedTextField(title, { title = it }, label = { Text("Projektname") }, shape = RoundedCornerShape(28.dp)) })
}

@Composable
fun WorkflowProfile(store: StudioStore) = SettingsScreen(store)
