package de.valleza.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

/**
 * The script editor: title, text, swipe hook, caption, channel and project of one script. Saving
 * goes through store.saveDraft, so the draft is also queued for the team. Everything is read-only
 * when store.canEditScript denies editing. Recording saves first, then starts with or without
 * camera.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(script: Script, store: StudioStore, back: () -> Unit, record: (Boolean) -> Unit) {
    val context = LocalContext.current
    val canEdit = store.canEditScript(script)
    // Fields are keyed on script.id, so opening another script resets them, while recompositions
    // for the same script keep the unsaved edits.
    val title = remember(script.id) { mutableStateOf(script.title) }
    val text = remember(script.id) { mutableStateOf(script.text) }
    val swipeHook = remember(script.id) { mutableStateOf(script.swipeHook) }
    val caption = remember(script.id) { mutableStateOf(script.caption) }
    val channel = remember(script.id) { mutableStateOf(script.channel) }
    val projectId = remember(script.id) { mutableStateOf(script.projectId) }
    val newProject = remember { mutableStateOf(false) }
    // The id for a possible new project is fixed when the editor opens, so it stays the same
    // across recompositions until a save uses it.
    val newProjectId = remember { UUID.randomUUID().toString() }
    val projectName = remember { mutableStateOf("") }
    // These three flags drive the overflow menu, the help dialog and the delete dialog.
    val menu = remember { mutableStateOf(false) }
    val help = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // A new project needs a name; otherwise the script must sit in an existing project.
    val projectValid = canEdit && if (newProject.value) projectName.value.isNotBlank() else store.projects.any { it.id == projectId.value }
    // A null uri means the picker was cancelled and nothing is written. The file holds the title,
    // a blank line, then the text, as UTF-8. A failed write is shown through store.error instead
    // of being thrown.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) try { context.contentResolver.openOutputStream(uri)?.use { it.write("${title.value}\n\n${text.value}".toByteArray()) } } catch (e: Exception) { store.error = "Export fehlgeschlagen: ${e.localizedMessage}" }
    }
    // Every save path goes through editorScreenSave, which checks projectValid itself, so a press
    // with an invalid project choice stores nothing.
    fun save() = editorScreenSave(projectValid, store, newProjectId, script, title, text, swipeHook, caption, channel, projectId, newProject, projectName)
    // Back only navigates; edits not saved through the top bar or a record button are not stored.
    BackHandler(onBack = back)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (canEdit) "Skript bearbeiten" else "Skript ansehen") },
                navigationIcon = { IconButton(back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } },
                actions = { EditorScreenTopBarActions(projectValid, store, title, text, swipeHook, caption, channel, projectId, script, newProject, newProjectId, projectName, back, menu, export, help, confirmDelete) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Ink)
            )
        },
        containerColor = Ink
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            if (!canEdit) Text("Nur ansehen · Bearbeitung kann die Verwaltung freigeben", color = Muted, fontSize = 12.sp)
            OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), readOnly = !canEdit, label = { Text("Titel") }, singleLine = true, shape = RoundedCornerShape(28.dp))
            // Words are runs of non-whitespace, with blank pieces dropped. For example, " a  b "
            // splits into "", "a", "b" and "", which counts as 2, and an empty text counts as 0.
            OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), readOnly = !canEdit, label = { Text("Skripttext") }, supportingText = { Text("${ScriptTools.sections(text.value).size} Abschnitte · ${text.value.split(Regex("\\s+")).count { it.isNotBlank() }} Wörter") }, minLines = 8, shape = RoundedCornerShape(28.dp))
            // A longer paste is cut to 1000 characters on every change, not rejected.
            OutlinedTextField(swipeHook.value, { swipeHook.value = it.take(1000) }, Modifier.fillMaxWidth(), readOnly = !canEdit, label = { Text("Swipe-Hook") }, shape = RoundedCornerShape(28.dp))
            OutlinedTextField(caption.value, { caption.value = it }, Modifier.fillMaxWidth(), readOnly = !canEdit, label = { Text("Beitragstext") }, minLines = 3, shape = RoundedCornerShape(28.dp))
            Text("Format", style = MaterialTheme.typography.titleMedium)
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                // channel stores the chip label itself; a stored channel outside these four leaves
                // no chip selected.
                listOf("Reels", "TikTok", "YouTube", "Freies Format").forEach { FilterChip(channel.value == it, { channel.value = it }, { Text(it) }, enabled = canEdit) }
            }
            Text("Projekt", style = MaterialTheme.typography.titleMedium)
            // Only projects the store lets this user write to are offered, plus the current one.
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                // An existing project is selected only while no new project is pending, so the two
                // are never highlighted together.
                store.projects.filter { it.id == script.projectId || store.canEditProject(it) }.forEach { p -> FilterChip(!newProject.value && projectId.value == p.id, { newProject.value = false; projectId.value = p.id }, { Text(p.name) }, enabled = canEdit) }
                // Choosing a new project leaves projectId unchanged; it is replaced only when a
                // save creates the project.
                FilterChip(newProject.value, { newProject.value = true }, { Text("+ Neues Projekt") }, enabled = canEdit)
            }
            // This field is reachable only through the new-project chip, which is disabled without
            // edit rights.
            if (newProject.value) OutlinedTextField(projectName.value, { projectName.value = it }, Modifier.fillMaxWidth(), label = { Text("Projektname") }, singleLine = true, shape = RoundedCornerShape(28.dp))
            // Saving runs before record, so the recorder starts from the stored draft. Both record
            // buttons also need non-blank text.
            CueButton({ save(); record(true) }, Modifier.fillMaxWidth(), enabled = projectValid && text.value.isNotBlank()) { Text("Mit Kamera aufnehmen") }
            TextButton({ save(); record(false) }, enabled = projectValid && text.value.isNotBlank()) { Text("Nur Teleprompter") }
        }
    }
    if (help.value) CueDialog({ help.value = false }) {
        Text("So schreibst du dein Skript", style = MaterialTheme.typography.titleLarge)
        Text("Eine Zeile mit „# “ beginnt einen Abschnitt, den der Teleprompter einzeln zeigen kann. Zeilen in [eckigen Klammern] sind Regieanweisungen.", color = Muted)
        Text("Speichern legt den Entwurf auch für dein Team ab.", color = Muted)
        TextButton({ help.value = false }) { Text("OK") }
    }
    // A script counts as a team script when its id starts with "team-".
    if (confirmDelete.value) RemoveDialog(Removal("script", script.id, script.title, script.id.startsWith("team-"), canEdit), store, { confirmDelete.value = false }, { store.removeItem("script", script.id) }, { store.removeItem("script", script.id, false) })
}

/**
 * Saves the editor's fields as a draft. A new project is created first and receives the script.
 * Nothing is saved while the project choice is invalid.
 */
internal fun editorScreenSave(projectValid: Boolean, store: StudioStore, newProjectId: String, script: Script, title: MutableState<String>, text: MutableState<String>, swipeHook: MutableState<String>, caption: MutableState<String>, channel: MutableState<String>, projectId: MutableState<String>, newProject: MutableState<Boolean>, projectName: MutableState<String>) {
    // An invalid project choice returns here, before a project or draft is written.
    if (!projectValid) return
    // The project is saved before the script so the lookup below finds it. Switching projectId and
    // clearing newProject makes a second save reuse the project instead of creating another. The
    // name is trimmed.
    if (newProject.value) { store.saveProject(StudioProject(newProjectId, projectName.value.trim())); projectId.value = newProjectId; newProject.value = false }
    // A script in a project carries the project's name and person, also when it moves.
    val project = store.projects.firstOrNull { it.id == projectId.value }
    // If no project matches, folder and person keep the script's previous values.
    store.saveDraft(script.copy(title = title.value, text = text.value, swipeHook = swipeHook.value, caption = caption.value, channel = channel.value, projectId = projectId.value, folder = project?.name ?: script.folder, person = project?.person ?: script.person))
}

internal fun editorScreenSetMenu(menu: MutableState<Boolean>, open: Boolean) { menu.value = open }

internal fun editorScreenMenuOpen(menu: MutableState<Boolean>) = menu.value

internal val EditorSaveIcon: @Composable () -> Unit = { Icon(Icons.Default.Check, "Speichern") }

internal val EditorMoreIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "Mehr") }

/** The overflow menu: export as text, duplicate with the current fields, help, delete. Each item closes the menu. */
@Composable
internal fun EditorScreenMenuContent(export: ManagedActivityResultLauncher<String, Uri?>, title: MutableState<String>, store: StudioStore, text: MutableState<String>, swipeHook: MutableState<String>, caption: MutableState<String>, channel: MutableState<String>, projectId: MutableState<String>, script: Script, menu: MutableState<Boolean>, help: MutableState<Boolean>, confirmDelete: MutableState<Boolean>) {
    // The file name comes from safeName. For example, "My Video!" becomes "My-Video.txt".
    DropdownMenuItem({ Text("Als Text exportieren") }, { menu.value = false; export.launch("${ScriptTools.safeName(title.value)}.txt") })
    // The duplicate takes the editor's current fields, saved or not, with folder and person from
    // the script as it was opened. It goes through store.save, not saveDraft.
    DropdownMenuItem({ Text("Duplizieren") }, { menu.value = false; store.save(Script(title = "${title.value} · Kopie", text = text.value, channel = channel.value, caption = caption.value, folder = script.folder, person = script.person, projectId = projectId.value, swipeHook = swipeHook.value)) })
    DropdownMenuItem({ Text("Hilfe") }, { menu.value = false; help.value = true })
    DropdownMenuItem({ Text("Löschen") }, { menu.value = false; confirmDelete.value = true })
}
