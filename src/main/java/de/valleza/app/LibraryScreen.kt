/*
 * Draws the studio's Compose screens: brand rows, a home dashboard, the bottom navigation bar,
 * project folders, a two-level project library with search and favorites filtering, a new-video
 * sheet and script rows. Each screen reads projects, scripts and takes from the StudioStore it is
 * passed and reports user actions through callback parameters, so navigation stays with the
 * caller. Which project is open is held as a local id; a null or unmatched id shows the project
 * level, and a matching id shows that project's scripts. New projects and scripts are written with
 * store.saveProject or store.save before the edit callback receives them.
 */
package de.valleza.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Collections
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import kotlin.text.contains
import kotlin.text.trim
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextAlign

/**
 * Shared accent colour for the home badges, the recent-project icons and the middle folder tint.
 */
val BrandPurple = Color(0xFF9849D7)

// Compact, tappable brand row used in the header.
@Composable
fun StudioHeaderBrand(onHome: () -> Unit) {
    // clickable comes before padding, so the 8dp of vertical padding also responds to taps.
    Row(
        modifier = Modifier.clickable(onClick = onHome).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The emblem has no content description; the text beside it carries the name.
        Image(painterResource(R.drawable.cue_emblem), null, Modifier.size(32.dp))
        Spacer(Modifier.width(6.dp))
        // The negative letter spacing of half an sp tightens the wordmark at header size.
        Text("Cue Studio", fontSize = 18.sp, fontWeight = FontWeight.Bold,
            letterSpacing = (-0.5).sp)
    }
}

// Large, horizontally centred brand row.
@Composable
fun StudioBrand() {
    // fillMaxWidth together with Arrangement.Center centres the emblem and wordmark as one unit
    // across the screen.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Same emblem as the header brand at more than twice the size, with proportionally wider
        // spacing and tighter lettering.
        Image(painterResource(R.drawable.cue_emblem), null, Modifier.size(72.dp))
        Spacer(Modifier.width(12.dp))
        Text("Cue Studio", fontSize = 34.sp, fontWeight = FontWeight.Bold,
            letterSpacing = (-1).sp)
    }
}

// Home screen: the brand header, the category row with badges, and the list
// of recently edited projects.
@Composable fun HomeScreen(store:StudioStore,openProject:(String)->Unit,navigate:(Int)->Unit){Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),verticalArrangement=Arrangement.spacedBy(30.dp)){StudioBrand()
// Three tiles show the project count, the take count and the number of starred takes. A tap sends
// tile 0 to screen 3, tile 2 to screen 6, and tile 1 to screen 4 through the else branch. Badge
// counts above 999 read "999+", so 1200 shows "999+" while 999 shows "999".
Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceEvenly){val favorites=store.takes.count{it.starred};val items=listOf(Triple("Projekte",Icons.Rounded.Folder,store.projects.size),Triple("Aufnahmen",Icons.Rounded.Videocam,store.takes.size),Triple("Favoriten",Icons.Rounded.Star,favorites));items.forEachIndexed{i,(label,icon,count)->
// Maps the tile index to the screen number to open
Column(Modifier.clickable{navigate(when(i){0->3;2->6;else->4})}.padding(8.dp),verticalArrangement=Arrangement.spacedBy(10.dp),horizontalAlignment=Alignment.CenterHorizontally){BadgedBox(badge={Badge(containerColor=BrandPurple,contentColor=Color.White){Text(if(count>999)"999+" else count.toString())}}){Icon(icon,null,Modifier.size(34.dp),tint=Lime)};Text(label,fontSize=12.sp)}}}
// takeLast(6).reversed() lists the last six stored projects with the last one first; with ten
// projects the rows are indexes 9, 8, 7, 6, 5 and 4. Each row counts its scripts by scanning every
// script in the store.
Text("Zuletzt bearbeitet",style=MaterialTheme.typography.titleMedium);store.projects.takeLast(6).reversed().forEach{p->Row(Modifier.fillMaxWidth().clickable{openProject(p.id)}.padding(vertical=10.dp),verticalAlignment=Alignment.CenterVertically){Icon(Icons.Rounded.Folder,null,tint=BrandPurple);Spacer(Modifier.width(12.dp));Text(p.name,Modifier.weight(1f));Text("${store.scripts.count{s->s.projectId==p.id}} Skripte",color=Muted,fontSize=12.sp)}}}}

// Studio bottom navigation bar: its tab entries, the selected-tab highlight and
// the round create button. Items map to the tabs 0, 3, 5 and 2; tab 1 highlights
// the same item as tab 2.
@Composable fun StudioNavigation(tab:Int,select:(Int)->Unit,create:()->Unit){
 // The list order matters, because the item index is mapped to a tab through listOf(0,3,5,2);
 // reordering this list without that one changes which tab each label opens.
 val items=listOf("Home" to Icons.Rounded.Home,"Projekte" to Icons.Rounded.Folder,"Bibliothek" to Icons.Rounded.Collections,"Einstellungen" to Icons.Rounded.Settings)
 // The 88dp box holds the 66dp bar at its bottom and the 60dp button at its top, so the button
 // rises 22dp above the bar.
 Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(start=8.dp,end=8.dp,bottom=8.dp).height(88.dp),contentAlignment=Alignment.TopStart){
  // Background and border share the 28dp rounded shape, so the faint lime outline follows the
  // translucent panel's corners.
  Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(66.dp).background(Panel.copy(.94f),RoundedCornerShape(28.dp)).border(1.dp,Lime.copy(.12f),RoundedCornerShape(28.dp)),verticalAlignment=Alignment.CenterVertically){
   // The 62dp spacer before index 2 splits the four items two per side, leaving a gap under the
   // centred 60dp create button. select receives the tab mapped from the item index by
   // selectNavigationTab, the same listOf(0,3,5,2) that selection compares. Any tab outside
   // 0, 1, 2, 3, 5 highlights nothing.
   items.forEachIndexed{i,pair-> if(i==2)Spacer(Modifier.width(62.dp)); val active=if(tab==1)2 else tab;val selected=active==listOf(0,3,5,2)[i];Column(Modifier.weight(1f).fillMaxHeight().clickable{selectNavigationTab(select,i)}.padding(top=13.dp),horizontalAlignment=Alignment.CenterHorizontally){Icon(pair.second,pair.first,Modifier.size(19.dp),tint=if(selected)Lime else Muted);Text(pair.first,color=if(selected)Lime else Muted,fontSize=9.sp,maxLines=1)} }
  }
  // Drawn after the bar, the button sits on top of it. The inner radial gradient, centred 18 and
  // 10 pixels from the top-left, lays a white highlight over the three-colour linear fill.
  Box(Modifier.align(Alignment.TopCenter).size(60.dp).clip(CircleShape).background(Brush.linearGradient(listOf(Color(0xFF56EFE6),Color(0xFF8C67E8),Color(0xFFD859C9)))).border(1.dp,Color.White.copy(.65f),CircleShape).clickable(onClick=create),contentAlignment=Alignment.Center){Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color.White.copy(.4f),Color.Transparent),center=Offset(18f,10f))));Icon(Icons.Rounded.Add,"Neues Video",Modifier.size(30.dp),Color.White)}
 }}

/**
 * Turns item index i into its tab: 0→0, 1→3, 2→5, 3→2. An index outside 0 to 3 throws
 * IndexOutOfBoundsException.
 */
private fun selectNavigationTab(select: (Int) -> Unit, i: Int) {
    select(listOf(0, 3, 5, 2)[i])
}

/**
 * A folder tile: count is shown exactly as passed, and video adds a camera badge over the folder.
 */
@Composable
fun ProjectFolder(
    project: StudioProject,
    count: String,
    index: Int = 0,
    video: Boolean = false,
    click: () -> Unit
) {
    Column(Modifier.fillMaxWidth().clickable(onClick = click).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(contentAlignment = Alignment.Center) {
            // Folder tint cycles through three colors by index, so index 4 uses BrandPurple; a
            // negative index gives a negative remainder and throws.
            Icon(Icons.Rounded.Folder, null, Modifier.size(74.dp), tint = listOf(Color(0xFF4FBCC7), BrandPurple, Color(0xFFC65AB4))[index % 3])
            // The camera icon is centred on the folder; its top padding pushes the glyph a little
            // lower.
            if (video) Icon(Icons.Rounded.Videocam, null, Modifier.size(24.dp).padding(top = 5.dp), tint = Color.White)
        }
        // Long project names wrap to at most two lines under the icon.
        Text(project.name, fontSize = 13.sp, maxLines = 2)
        Text(count, color = Muted, fontSize = 11.sp)
    }
}

/**
 * Shows either a three-column grid of projects or, once one is opened, its script list. The search
 * field and favorites chip filter whichever level is visible.
 */
@Composable
fun LibraryScreen(
    store: StudioStore,
    initialProjectId: String? = null,
    onEdit: (Script) -> Unit,
    onStart: (Script) -> Unit
) {
    // projectId, query and favorites survive configuration changes through rememberSaveable. The
    // dialog fields use plain remember and start again empty.
    var projectId by rememberSaveable { mutableStateOf(initialProjectId) }
    var query by rememberSaveable { mutableStateOf("") }
    var favorites by rememberSaveable { mutableStateOf(false) }
    var create by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var person by remember { mutableStateOf("") }
    // An id that matches no stored project, such as one removed from the store, gives null here
    // and the grid shows.
    val project = store.projects.firstOrNull { it.id == projectId }
    // Back is intercepted only while a project is open: it returns to the grid instead of leaving
    // the screen.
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
            // With no project open this opens the create dialog; inside a project it passes a
            // fresh Script() to onEdit without saving it here.
            IconButton({
                if (project == null) create = true else onEdit(Script())
            }) { Icon(Icons.Rounded.Add, if (project == null) "Projekt erstellen" else "Skript erstellen") }
        }
        // One query serves both levels and is not cleared when a project is opened or closed.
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
                // A project stays when favorites is off or one of its scripts is a favorite, and
                // when its name or one of its script titles contains the query, ignoring case. An
                // empty query matches every project. Query "intro" keeps project "Demo" if it has
                // a script titled "Intro".
                val projects = store.projects.filter { p ->
                    (!favorites || store.scripts.any { it.projectId == p.id && it.favorite }) &&
                        (p.name.contains(query, true) || store.scripts.any {
                            it.projectId == p.id && it.title.contains(query, true)
                        })
                }
                // No index is passed, so each folder gets the default index 0 tint. Opening a
                // folder also clears store.scriptId.
                itemsIndexed(projects) { _, item ->
                    ProjectFolder(
                        item,
                        "${store.scripts.count { it.projectId == item.id }} Skripte"
                    ) { projectId = item.id; store.scriptId = null }
                }
            }
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Within the open project, a script must be a favorite when the chip is on and
                // must contain the query in its title or text, ignoring case.
                val scripts = store.scripts.filter { s ->
                    s.projectId == project.id && (!favorites || s.favorite) &&
                        (s.title.contains(query, true) || s.text.contains(query, true))
                }
                // Keying by script id keeps each row's state tied to its script; LazyColumn
                // requires these keys to be unique.
                items(scripts, key = { it.id }) {
                    // A tap selects the script with autoStart false and then calls onEdit; the
                    // play button selects it with autoStart true and then calls onStart. The store
                    // is updated before either callback runs.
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
                // Confirm is enabled only for a non-blank name, so the trimmed name is never
                // empty.
                val p = StudioProject(name = name.trim(), person = person.trim())
                store.saveProject(p)
                // The new project opens at once, showing its empty script list.
                projectId = p.id
                create = false
                // Only the name is cleared, so the next dialog starts with the previous person
                // still filled in.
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
    // selected is the project whose id the store reports as active; it is null while no id has
    // arrived or none matches.
    val projects = store.projects
    // collectAsState(null) yields null until the store's flow emits its first value.
    val activeId by store.activeProjectId.collectAsState(null)
    val selected = projects.firstOrNull { it.id == activeId }

    var projectId by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var favorites by remember { mutableStateOf(false) }
    // Keyed on projects and selected, this flag is recomputed when either changes. It starts true
    // only when no project is active and the store has no projects.
    var create by remember(projects, selected) { mutableStateOf(selected == null && projects.isEmpty()) }
    // Keyed on create, the name returns to "Neues Skript" whenever the dialog flag flips.
    var name by remember(create) { mutableStateOf("Neues Skript") }
    // Starts from the active project's person, or an empty string when there is none.
    var person by remember { mutableStateOf(selected?.person.orEmpty()) }

    // without a project the create dialog opens; otherwise a new script is saved into it and opened
    val onNewScript: () -> Unit = {
        val project = selected
        if (project == null) {
            create = true
        } else {
            // The new script takes its folder, person and project id from the selected project.
            val s = Script(
                title = "Neues Skript",
                folder = project.name,
                person = project.person,
                projectId = project.id,
            )
            // The script is stored before onEdit receives it.
            store.save(s)
            onEdit(s)
        }
    }
}

// Sheet for starting a new video: pick a template, or open a project and
// choose one of its scripts or create a new one in it.
@Composable
fun NewVideoSheet(store: StudioStore, dismiss: () -> Unit, edit: (Script) -> Unit, start: (Script) -> Unit) {
    // A null id shows templates and the project grid; an id picked from the grid shows that
    // project's scripts.
    var projectId by remember { mutableStateOf<String?>(null) }
    val project = store.projects.firstOrNull { it.id == projectId }
    // The column is capped at 460dp and scrolls beyond that, so the sheet never grows taller.
    CueSheet(dismiss, Panel.copy(alpha = .97f)) { Column(Modifier.fillMaxWidth().heightIn(max = 460.dp).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (project == null) {
            Text("Was möchtest du erzählen?", style = MaterialTheme.typography.titleLarge)
            // Templates are laid out three per row; seven templates give rows of 3, 3 and 1.
            Templates.items.toList().chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    row.forEach { (title, text) ->
                        Column(
                            Modifier.weight(1f).clickable {
                                // First project the user may write to; team projects only when owned by the team user.
                                val p = store.projects.firstOrNull { !it.id.startsWith("team-") || it.ownerUserId == store.teamUserId } ?: StudioProject(name = "Meine Projekte").also { store.saveProject(it) }
                                // The template's title and text seed the script, which goes into
                                // the chosen project with its folder and person. It is saved, the
                                // sheet closes, then the editor opens.
                                val s = Script(title = title, text = text, projectId = p.id, folder = p.name, person = p.person)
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
                    // A short last row is padded with weighted spacers, so its tiles keep
                    // one-third width; a row of 1 gets 2 spacers.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            HorizontalDivider()
            Text("Deine Projekte", style = MaterialTheme.typography.titleMedium)
            // Picking a folder only sets projectId, which switches the sheet to that project's
            // scripts.
            FolderGrid(store.projects, store) { projectId = it.id }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) { IconButton({ projectId = null }) { BackIcon() }; Text(project.name, style = MaterialTheme.typography.titleLarge) }
            val scripts = store.scripts.filter { it.projectId == project.id }
            // The hint appears only when the project has no scripts; the create button below still
            // shows if the user may edit the project.
            if (scripts.isEmpty()) Text("Hier gibt es noch keine Skripte.", color = Muted)
            // Picking an existing script closes the sheet before starting it.
            scripts.forEach { item -> TextButton({ dismiss(); start(item) }, Modifier.fillMaxWidth()) { ScriptLabel(item, store) } }
            // Creating a script here needs edit rights on the project; the new script is saved
            // before the editor opens.
            if (store.canEditProject(project)) TextButton({ val s = Script(title = "Neues Video", projectId = project.id, folder = project.name, person = project.person); store.save(s); dismiss(); edit(s) }) { CreateVideoLabel() }
        }
    } }
}

// One script row in a project: tapping it edits, the play button starts the prompter.
@Composable
fun ScriptCard(script: Script, selected: Boolean, edit: () -> Unit, start: () -> Unit) {
    // The whole row edits on tap, while the trailing IconButton handles its own tap and starts
    // instead.
    Row(Modifier.fillMaxWidth().clickable(onClick = edit).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A selected script's title is tinted Lime; otherwise the theme colour applies.
            Text(script.numberedTitle(), color = if (selected) Lime else Color.Unspecified, maxLines = 1)
            // The preview is the first non-blank line of the text; blank or empty text shows an
            // empty string.
            Text(script.text.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty(), color = Muted, fontSize = 12.sp, maxLines = 1)
        }
        // The play button is labelled "Starten" for accessibility services.
        IconButton(start) { Icon(Icons.Rounded.PlayArrow, "Starten") }
    }
}

/**
 * The auto-mirrored arrow flips to point the other way in right-to-left layouts.
 */
@Composable
private fun BackIcon() = Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Zurück")

// A script to record in the new-video sheet; scripts the user may not edit are marked.
@Composable
private fun ScriptLabel(script: Script, store: StudioStore) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Icon(Icons.Rounded.Videocam, null, Modifier.size(18.dp), tint = Lime)
    Spacer(Modifier.width(10.dp))
    Text(script.numberedTitle(), Modifier.weight(1f), maxLines = 1)
    // The "Nur ansehen" tag appears only when the store denies editing this script.
    if (!store.canEditScript(script)) Text("Nur ansehen", color = Muted, fontSize = 11.sp)
}

/**
 * Icon, spacer and text sit in the calling TextButton's content row.
 */
@Composable
private fun CreateVideoLabel() { Icon(Icons.Rounded.Add, null); Spacer(Modifier.width(8.dp)); Text("Neues Video") }
