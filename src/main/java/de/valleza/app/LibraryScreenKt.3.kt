package de.valleza.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// State for the library screen's search, filter and dialog fields, and the handler that creates
// a new script for the selected project or opens the create dialog when none is selected.

@Composable
fun LibraryScreen(
    store: StudioStore,
    currentProjectId: String?,
    onSelectProject: (String?) -> Unit,
    onEdit: (Script) -> Unit,
    onPerform: (Script) -> Unit,
    onAnici: () -> Unit,
    onImportAnici: () -> Unit,
    onImportJson: () -> Unit,
    onImportDocx: () -> Unit,
    onQuickRead: (Script) -> Unit,
    onQuickPrompt: (Script) -> Unit,
    onQuickRecord: (Script) -> Unit,
    onSelect: (Script) -> Unit = {},
) {
    val projects by store.projects.collectAsState(emptyList())
    val activeId by store.activeProjectId.collectAsState(null)
    // Null when the active id is null or matches no loaded project, which makes a new script open
    // the create dialog.
    val selected = projects.firstOrNull { it.id == activeId }

    var projectId by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var favorites by remember { mutableStateOf(false) }
    // Keyed on projects and the selected project, so the flag resets whenever either changes; it
    // starts true only when no project exists and none is selected.
    var create by remember(projects, selected) { mutableStateOf(selected == null && projects.isEmpty()) }
    // Keyed on create, so the suggested title resets each time the dialog opens or closes.
    var name by remember(create) { mutableStateOf("Neues Skript") }
    var person by remember { mutableStateOf(selected?.person.orEmpty()) }

    // without a project the create dialog opens; otherwise a new script is saved into it and opened
    val onNewScript: () -> Unit = {
        val project = selected
        if (project == null) {
            create = true
        } else {
            val s = Script(
                title = "Neues Skript",
                projectName = project.name,
                person = project.person,
                projectId = project.id,
            )
            // Saved before onEdit so the editor receives a script that is already stored.
            store.save(s)
            onEdit(s)
        }
    }
}
