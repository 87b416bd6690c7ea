package de.valleza.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sheet for starting a new video: pick a template, or open a project and
// choose one of its scripts or create a new one in it.
@Composable
fun NewVideoSheet(store: StudioStore, dismiss: () -> Unit, edit: (Script) -> Unit, start: (Script) -> Unit) {
    var projectId by remember { mutableStateOf<String?>(null) }
    // projectId is only a selection key; if the project is deleted while open, project becomes
    // null and the sheet falls back to the template view.
    val project = store.projects.firstOrNull { it.id == projectId }
    // Height is capped at 460dp and scrolls, so long template or script lists stay inside the
    // sheet.
    CueSheet(dismiss, Panel.copy(alpha = .97f)) { Column(Modifier.fillMaxWidth().heightIn(max = 460.dp).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (project == null) {
            Text("Was möchtest du erzählen?", style = MaterialTheme.typography.titleLarge)
            // Templates are laid out three per row; the last row may hold fewer.
            Templates.items.toList().chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    row.forEach { (title, text) ->
                        Column(
                            Modifier.weight(1f).clickable {
                                // First project the user may write to; team projects only when owned by the team user.
                                val p = store.projects.firstOrNull { !it.id.startsWith("team-") || it.ownerUserId == store.teamUserId } ?: StudioProject(name = "Meine Projekte").also { store.saveProject(it) }
                                // The script copies the project's name and person at creation time
                                // instead of looking them up later.
                                val s = Script(title = title, sourceText = text, projectId = p.id, projectName = p.name, projectPerson = p.person)
                                // Saved before edit so the editor opens a script that already
                                // exists in the store.
                                store.save(s); dismiss(); edit(s)
                            }.padding(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            TemplateIcon(title)
                            Spacer(Modifier.height(8.dp))
                            Text(title, fontSize = 11.sp, lineHeight = 15.sp, textAlign = TextAlign.Center, maxLines = 3, modifier = Modifier.fillMaxWidth())
                        }
                    }
                    // Pads short last rows with empty weighted cells so every tile keeps a third
                    // of the width; with 7 templates the last row gets 2 spacers.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            HorizontalDivider()
            Text("Deine Projekte", style = MaterialTheme.typography.titleMedium)
            FolderGrid(store.projects, store) { projectId = it.id }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) { IconButton({ projectId = null }) { BackIcon() }; Text(project.name, style = MaterialTheme.typography.titleLarge) }
            val scripts = store.scripts.filter { it.projectId == project.id }
            // An empty project still shows its header and, if editable, the create button.
            if (scripts.isEmpty()) Text("Hier gibt es noch keine Skripte.", color = Muted)
            scripts.forEach { item -> TextButton({ dismiss(); edit(item) }, Modifier.fillMaxWidth()) { ScriptLabel(item, store) } }
            // New scripts are only offered where the store allows editing; existing scripts stay
            // listed and openable either way.
            if (store.canEditProject(project)) TextButton({ val s = Script(title = "Neues Video", projectId = project.id, projectName = project.name, projectPerson = project.person); store.save(s); dismiss(); edit(s) }) { CreateVideoLabel() }
        }
    } }
}
