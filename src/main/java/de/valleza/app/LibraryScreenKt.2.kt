package de.valleza.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.text.contains
import kotlin.text.trim

@Composable
fun LibraryScreen(
    store: StudioStore,
    initialProjectId: String? = null,
    onEdit: (Script) -> Unit,
    onStart: (Script) -> Unit
) {
    var projectId by rememberSaveable { mutableStateOf(initialProjectId) }
    var query by rememberSaveable { mutableStateOf("") }
    var favorites by rememberSaveable { mutableStateOf(false) }
    // Dialog state uses remember rather than rememberSaveable, so an open dialog and its typed
    // text are lost on configuration change.
    var create by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var person by remember { mutableStateOf("") }
    // Resolved on every recomposition, so if the saved id no longer exists, project becomes null
    // and the screen falls back to the project grid.
    val project = store.projects.firstOrNull { it.id == projectId }
    // Only enabled inside a project, so back from the grid is left to the outer handler instead of
    // being swallowed.
    BackHandler(project != null) { projectId = null }
    Column(
        Modifier.fillMaxSize().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (project != null) {
                IconButton({ projectId = null }) { Icon(Icons.Rounded.ArrowBack, null) }
            }
            Text(
                project?.name ?: "Deine Projekte",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall
            )
            IconButton({
                // Plus creates a project on the grid but a new blank script inside a project.
                if (project == null) create = true else onEdit(Script())
            }) { Icon(Icons.Rounded.Add, if (project == null) "Projekt erstellen" else "Skript erstellen") }
        }
        OutlinedTextField(
            query,
            { query = it },
            Modifier.fillMaxWidth(),
            placeholder = { Text("Suchen") },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            singleLine = true,
            shape = RoundedCornerShape(28.dp)
        )
        FilterChip(
            favorites,
            { favorites = !favorites },
            label = { Text("Favoriten") }
        )
        if (project == null) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // A project passes when the query matches its name or any of its script titles;
                // with favorites on, it also needs at least one favorite script. An empty query
                // matches every name, so only the favorite rule filters then.
                val projects = store.projects.filter { p ->
                    (!favorites || store.scripts.any { it.projectId == p.id && it.favorite }) &&
                        (p.name.contains(query, true) || store.scripts.any {
                            it.projectId == p.id && it.title.contains(query, true)
                        })
                }
                itemsIndexed(projects) { _, item ->
                    ProjectCard(
                        item,
                        store.scripts
                    ) { projectId = item.id; store.scriptId = null }
                }
            }
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Inside a project the query is matched against both title and text, unlike the
                // grid, which never searches script text.
                val scripts = store.scripts.filter { s ->
                    s.projectId == project.id && (!favorites || s.favorite) &&
                        (s.title.contains(query, true) || s.text.contains(query, true))
                }
                // Keying by id keeps each card's state attached to its script when filtering
                // reorders or removes rows.
                items(scripts, key = { it.id }) {
                    // Edit and start both select the script first, differing only in autoStart, so
                    // the store knows the current script before the callback runs.
                    ScriptCard(it, false, { store.select(it, autoStart = false); onEdit(it) })
                    { store.select(it, autoStart = true); onStart(it) }
                }
            }
        }
    }
    if (create) AlertDialog(
        onDismissRequest = { create = false },
        confirmButton = {
            TextButton({
                // Fields are trimmed before saving; the button is enabled only for a non-blank
                // name, so the saved name is never empty.
                val p = StudioProject(name = name.trim(), person = person.trim())
                store.saveProject(p)
                // Jumps straight into the new project. Only name is reset here; person keeps its
                // last value for the next project.
                projectId = p.id
                create = false
                name = ""
            }, enabled = name.isNotBlank()) { Text("Erstellen") }
        },
        dismissButton = { TextButton({ create = false }) { Text("Abbrechen") } },
        title = { Text("Neues Projekt") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    name,
                    { name = it },
                    label = { Text("Videotitel") },
                    shape = RoundedCornerShape(28.dp)
                )
                OutlinedTextField(
                    person,
                    { person = it },
                    label = { Text("Person") },
                    shape = RoundedCornerShape(28.dp)
                )
            }
        }
    )
}
