/*
 * Keeps the script library, projects and recorded takes as Compose state in a view model, along
 * with team identity, edit rights and several preferences. On creation it reads the settings
 * synchronously. It then loads the stored library in a coroutine, gives every script a project and
 * a number, writes the result back and sets ready. Each mutating method swaps in a whole new list
 * and then calls persist, which snapshots the lists and writes them one at a time under a mutex on
 * the IO dispatcher. Team sync methods take server JSON rows and turn server ids into local ids
 * with a "team-" prefix. They then reconcile those rows with pending drafts, hidden items and
 * local edits, which a content hash detects.
 */
package de.valleza.app

import android.app.Application
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.UUID

/**
 * Coroutines run in viewModelScope, so they end when the model is cleared. Lists are never mutated
 * in place, so every change reaches Compose observers as a new value.
 */
class StudioStore(app: Application) : AndroidViewModel(app) {
    /**
     * Built on first access, when the store is fully constructed. It receives this store, its
     * coroutine scope and the application.
     */
    internal val delivery: ProjectUploadQueue by lazy {
        ProjectUploadQueue(this, viewModelScope, getApplication())
    }
    var scripts by mutableStateOf<List<Script>>(emptyList()); private set
    var projects by mutableStateOf<List<StudioProject>>(emptyList()); private set
    /**
     * Ids of scripts saved as drafts that still await server acceptance. They are read from
     * preferences at construction and replaced by the stored file's list during loading, if the
     * file has one.
     */
    var pendingDraftIds by mutableStateOf(
        app.getSharedPreferences("prompter", 0).getStringSet("pendingDrafts", emptySet())!!.toSet()
    )
        private set
    var takes by mutableStateOf<List<Take>>(emptyList()); private set
    var settings by mutableStateOf(PromptSettings()); private set
    /**
     * Bumped by dataRefreshed, so observers can key reloads on it.
     */
    var dataRefreshVersion by mutableStateOf(0); private set
    /**
     * Set to true once the initial load ends, whether it succeeded or failed.
     */
    var ready by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)
    /**
     * AtomicFile keeps a backup while writing, so an interrupted write leaves the previous library
     * readable.
     */
    internal val disk = AtomicFile(File(app.filesDir, "studio.json"))
    private val prefs = app.getSharedPreferences("prompter", 0)
    var homeNewsFirst by mutableStateOf(prefs.getBoolean("homeNewsFirst", false)); private set
    // The script picked last in the library; its project is the active one.
    var scriptId by mutableStateOf<String?>(null)
    var autoStart by mutableStateOf(false); private set
    /**
     * Re-evaluated whenever scripts or scriptId change. It yields the project id of the selected
     * script, or null when no script has that id.
     */
    val activeProjectId = snapshotFlow { scripts.firstOrNull { it.id == scriptId }?.projectId }
    fun select(script: Script, autoStart: Boolean) { scriptId = script.id; this.autoStart = autoStart }

    fun dataRefreshed() { dataRefreshVersion += 1 }
    fun reorderHome() { homeNewsFirst = !homeNewsFirst; prefs.edit().putBoolean("homeNewsFirst", homeNewsFirst).apply() }
    /**
     * Every change to the pending set goes through here, so the state and the stored preference
     * stay equal.
     */
    private fun setPending(ids: Set<String>) {
        pendingDraftIds = ids
        prefs.edit().putStringSet("pendingDrafts", ids).apply()
    }
    /**
     * Refuses read-only scripts with an error. Otherwise it marks the id as pending, saves the
     * script and clears any earlier sync message.
     */
    fun saveDraft(script: Script) {
        if (!canEditScript(script)) { error = "Dieser Inhalt ist schreibgeschützt."; return }
        setPending(pendingDraftIds + script.id); save(script); draftSyncMessage = ""
    }
    /**
     * The message stays until the next saveDraft, or until acceptedDraft empties the pending set.
     */
    fun draftSyncError(message: String) { draftSyncMessage = message }
    /**
     * Same pattern as setPending, applied to the ids marked as new for the user.
     */
    private fun saveNewTeamItems(ids: Set<String>) {
        newTeamItems = ids
        prefs.edit().putStringSet("newTeamItems", ids).apply()
    }
    private fun announce(id: String) = saveNewTeamItems(newTeamItems + id)
    /**
     * Clears the new marker from the project and from every script currently in it.
     */
    fun markProjectSeen(id: String) = saveNewTeamItems(newTeamItems - id - scripts.filter { it.projectId == id }.map { it.id }.toSet())
    /**
     * Applies the server's acceptance of a draft. The script id gets exactly one team- prefix, so
     * both 42 and team-42 become team-42. Scripts and takes that pointed at the sent project are
     * repointed to team-<remoteProjectId>.
     */
    fun acceptedDraft(sent: Script, revision: Int, remoteProjectId: String, sequence: Int = 0) {
        val oldRemote = sent.id.removePrefix("team-")
        val newScriptId = "team-$oldRemote"
        val newProjectId = "team-$remoteProjectId"
        val oldProject = projects.firstOrNull { it.id == sent.projectId }
        // True when the draft already lived in a team project. The script then keeps that
        // project's person instead of this user's creator name.
        val teamScope = oldProject?.id?.startsWith("team-") == true
        // A local project is renamed to the team id and claimed by this user. Any project that
        // already had that id is dropped first, so ids stay unique.
        if (oldProject != null && !oldProject.id.startsWith("team-"))
            projects = projects.filterNot { it.id == newProjectId }.map { project ->
                if (project.id == oldProject.id) project.copy(id = newProjectId, person = creatorName, ownerUserId = teamUserId) else project
            }
        scripts = scripts.map { script ->
            val moved = if (script.projectId == sent.projectId) script.copy(projectId = newProjectId) else script
            if (moved.id != sent.id) return@map moved
            // A positive server sequence wins. Zero means the server sent none, and the local
            // number is kept.
            val authoritativeSequence = sequence.takeIf { it > 0 } ?: moved.sequence
            // teamBase is the hash of the accepted content, which lets syncTeam detect later local
            // edits by comparing hashes.
            moved.copy(id = newScriptId, person = if (oldProject != null && teamScope) oldProject.person else creatorName, teamRevision = revision, sequence = authoritativeSequence)
                .let { it.copy(teamBase = teamHash(it)) }
        }
        takes = takes.map { take ->
            take.copy(scriptId = if (take.scriptId == sent.id) newScriptId else take.scriptId, projectId = if (take.projectId == sent.projectId) newProjectId else take.projectId)
        }
        // The sync message is cleared only when no other draft is still waiting.
        setPending(pendingDraftIds - sent.id)
        if (pendingDraftIds.isEmpty()) draftSyncMessage = ""
        persist()
    }

    var teamConnected by mutableStateOf(false); private set
    var teamRole by mutableStateOf(prefs.getString("teamRole", "") ?: ""); private set
    var teamUserId by mutableStateOf(prefs.getString("teamUserId", "") ?: ""); private set
    var creatorName by mutableStateOf(prefs.getString("creatorName", "") ?: ""); private set
    var folderColor by mutableStateOf(prefs.getString("folderColor", "turquoise") ?: "turquoise"); private set
    var avatarVersion by mutableStateOf(prefs.getString("avatarVersion", "") ?: ""); private set
    var draftSyncMessage by mutableStateOf(""); private set
    var newTeamItems by mutableStateOf(prefs.getStringSet("newTeamItems", emptySet())!!.toSet())
        private set
    var editableProjects by mutableStateOf<Set<String>>(emptySet()); private set
    var editableScripts by mutableStateOf<Set<String>>(emptySet()); private set
    var editableAssets by mutableStateOf<Set<String>>(emptySet()); private set
    fun updateTeamConnection(value: Boolean) { teamConnected = value }
    /**
     * Matches only the exact role manager, not manager_creator. While it is true, canEditScript
     * refuses every script.
     */
    val managerOnly get() = teamRole == "manager"
    /**
     * A user id without a role means the role is not yet known, and script edits are refused until
     * it is set.
     */
    val needsRoleCheck get() = teamRole.isBlank() && teamUserId.isNotBlank()
    /**
     * An anonymous status clears user and role. Any other status must carry one of the four listed
     * roles, or the whole update is ignored. Rights and the connection are granted only for
     * approved, so a pending member is stored with role member but gets empty rights and
     * teamConnected false.
     */
    fun applyTeamStatus(status: JSONObject) {
        val anonymous = status.optString("status") == "anonymous"
        val role = if (anonymous) "" else status.optString("role")
        if (!anonymous && role !in setOf("member","manager","manager_creator","admin")) return
        setTeamUser(if (anonymous) "" else status.optString("userId"))
        teamRole = role
        prefs.edit().putString("teamRole", role).apply()
        val approved = status.optString("status") == "approved"
        val permissions = status.optJSONArray("permissions")
        setRights(if (approved && permissions != null)
            (0 until permissions.length()).map { permissions.getString(it) }.toSet() else emptySet())
        updateTeamConnection(approved)
    }
    /**
     * Keeps only entries flagged canEdit and prefixes their ids with team- to match local ids. A
     * missing array gives an empty set.
     */
    private fun syncAccessIds(json: JSONObject, name: String): Set<String> {
        val array = json.optJSONArray(name) ?: JSONArray()
        return (0 until array.length()).map { array.getJSONObject(it) }
            .filter { it.optBoolean("canEdit") }.map { "team-${it.getString("id")}" }.toSet()
    }
    fun syncAccess(json: JSONObject) {
        editableProjects = syncAccessIds(json, "projects")
        editableScripts = syncAccessIds(json, "scripts")
        editableAssets = syncAccessIds(json, "assets")
    }
    /**
     * Local projects are always editable. Team projects need ownership by the current user, or a
     * canEdit grant while connected.
     */
    fun canEditProject(project: StudioProject) =
        !project.id.startsWith("team-") ||
            (teamUserId.isNotBlank() && project.ownerUserId == teamUserId) ||
            (teamConnected && project.id in editableProjects)
    /**
     * Moving a known script to another project first requires rights on it where it was. A local
     * script follows its project's rights and is editable when the project is unknown. A team
     * script needs project ownership or a grant while connected, and a move also needs rights on a
     * target project that exists.
     */
    fun canEditScript(script: Script): Boolean {
        if (managerOnly || needsRoleCheck) return false
        val previous = scripts.firstOrNull { it.id == script.id }
        if (previous != null && previous.projectId != script.projectId && !canEditScript(previous)) return false
        val project = projects.firstOrNull { it.id == script.projectId }
        if (!script.id.startsWith("team-")) return project?.let(::canEditProject) ?: true
        if ((teamUserId.isBlank() || project?.ownerUserId != teamUserId) && (!teamConnected || script.id !in editableScripts)) return false
        return previous == null || previous.projectId == script.projectId || (project?.let(::canEditProject) ?: false)
    }
    /**
     * Local assets are always editable. Team assets need a grant and an active connection.
     */
    fun canEditAsset(id: String) = !id.startsWith("team-") || (teamConnected && id in editableAssets)
    /**
     * The color is normalised through creatorPalette before it is stored. The theme goes through
     * setTheme, which ignores unknown modes.
     */
    fun localProfile(name: String, theme: String, color: String = folderColor) {
        folderColor = creatorPalette(color).key
        prefs.edit().putString("folderColor", folderColor).apply()
        creatorName = name
        prefs.edit().putString("creatorName", name).apply(); setTheme(theme)
    }
    fun avatarChanged(version: String) { avatarVersion = version; prefs.edit().putString("avatarVersion", version).apply() }
    fun setRights(rights: Set<String>) { teamRights = rights; prefs.edit().putStringSet("teamRights", rights).apply() }
    var teamRights by mutableStateOf(prefs.getStringSet("teamRights", emptySet())!!.toSet()); private set
    /**
     * Reads preferences on every call, so a hide or a restore takes effect immediately.
     */
    fun hidden(id: String) = prefs.getStringSet("hiddenItems", emptySet())!!.contains(id)
    /**
     * Merges into a copy, because the set that getStringSet returns must not be changed in place.
     */
    private fun hide(ids: Set<String>) {
        prefs.edit().putStringSet("hiddenItems", prefs.getStringSet("hiddenItems", emptySet())!!.toSet() + ids).apply()
    }
    /**
     * For a project the ids cover the project and each of its scripts; for any other kind only the
     * given id. Media and takes go first. A local removal then hides the ids so later syncs skip
     * them, and the ids are dropped from the pending and new sets.
     */
    fun removeItem(kind: String, id: String, locally: Boolean = true) {
        val ids = if (kind == "project") scripts.filter { it.projectId == id }.map { it.id }.toSet() + id else setOf(id)
        val assets = MediaLibrary(getApplication())
        assets.removeScope(kind, id, locally)
        val removedTakes = takes.filter { it.scriptId in ids || (kind == "project" && it.projectId == id) }
        // Each take goes through removeTake, which deletes its files and persists on its own.
        removedTakes.forEach(::removeTake)
        if (locally) hide(ids)
        setPending(pendingDraftIds - ids); saveNewTeamItems(newTeamItems - ids)
        scripts = scripts.filterNot { it.id in ids }
        if (kind == "project") projects = projects.filterNot { it.id == id }
        persist()
    }
    // Übernimmt serverseitige Löschungen von Team-Projekten und -Skripten
    // samt der zugehörigen Takes und Medien.
    suspend fun applyDeleted(array: JSONArray) {
        // An empty list causes no file work and no write.
        if (array.length() == 0) return
        // Server ids get the team- prefix here so they match the local ids.
        val projectIds = buildSet {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val id = "team-${item.getString("id")}"
                if (item.getString("kind") == "project") add(id)
            }
        }
        val scriptIds = buildSet {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                if (item.getString("kind") == "script") add("team-${item.getString("id")}")
            }
            // Every local script inside a deleted project counts as deleted as well.
            addAll(scripts.filter { it.projectId in projectIds }.map { it.id })
        }
        // The takes are chosen before the IO work, so the files deleted belong to exactly the
        // takes later removed from state.
        val doomed = takes.filter { it.scriptId in scriptIds || it.projectId in projectIds }
        withContext(Dispatchers.IO) {
            val media = MediaLibrary(getApplication())
            media.applyDeleted(array)
            projectIds.forEach { id ->
                val raw = id.removePrefix("team-")
                // Media records are matched by the unprefixed id, but removeScope gets the local
                // team- id. Scopes with no media at all are skipped.
                if (media.assets.any { it.projectId == raw }) {
                    media.removeScope("project", id, false)
                }
            }
            scriptIds.forEach { id ->
                val raw = id.removePrefix("team-")
                if (media.assets.any { it.scriptId == raw }) {
                    media.removeScope("script", id, false)
                }
            }
            // For each take, deletes its file, a separate source file if there is one, its edit
            // state and its capture files.
            doomed.forEach { take ->
                takeFile(take).delete()
                if (take.sourceFileName.isNotBlank() && take.sourceFileName != take.fileName) sourceFile(take).delete()
                AtomicFile(File(getApplication<Application>().filesDir, "edit-${take.id}.json")).delete()
                File(getApplication<Application>().filesDir, "media/capture-${take.id}.wav").delete()
                File(getApplication<Application>().filesDir, "media/capture-${take.id}.json").delete()
            }
        }
        val nextScripts = scripts.filterNot { it.id in scriptIds }
        val nextProjects = projects.filterNot { it.id in projectIds }
        // State, preferences and the file change only when something was actually removed.
        if (nextScripts != scripts || nextProjects != projects || doomed.isNotEmpty()) {
            scripts = nextScripts; projects = nextProjects
            takes = takes - doomed.toSet()
            setPending(pendingDraftIds - scriptIds)
            saveNewTeamItems(newTeamItems - (scriptIds + projectIds))
            persist()
        }
    }
    /**
     * Places the project at the target's index. For example, in [A,B,C], moving A onto C removes A
     * to give [B,C], then inserts A at index 2, giving [B,C,A].
     */
    fun moveProject(id: String, target: String) {
        val list = projects.toMutableList(); val old = list.indexOfFirst { it.id == id }; val to = list.indexOfFirst { it.id == target }
        if (old < 0 || to < 0 || old == to) return
        val moved = list.removeAt(old); list.add(to, moved); projects = list; persist()
    }
    /**
     * Only clears the hidden set. The items reappear when a later sync brings them back.
     */
    fun restoreHidden() { prefs.edit().remove("hiddenItems").apply() }

    /**
     * A different user invalidates the per-user image counts and edit grants. The same id keeps
     * them.
     */
    fun setTeamUser(id: String) {
        if (id != teamUserId) {
            scriptImageCounts = emptyMap(); prefs.edit().remove("scriptImageCounts").apply()
            editableProjects = emptySet(); editableScripts = emptySet(); editableAssets = emptySet()
        }
        teamUserId = id; prefs.edit().putString("teamUserId", id).apply()
    }
    /**
     * Only System, Hell and Dunkel are stored. Any other value leaves the theme unchanged.
     */
    fun setTheme(mode: String) { if (mode in listOf("System","Hell","Dunkel")) { themeMode = mode; prefs.edit().putString("themeMode", mode).apply() } }
    var themeMode by mutableStateOf(prefs.getString("themeMode", "System") ?: "System"); private set
    /**
     * Replacing a project moves it to the end of the list.
     */
    fun saveProject(project: StudioProject) { projects = projects.filterNot { it.id == project.id } + project; persist() }
    /**
     * Falls back to the project of the take's script, or to an empty string when that script is
     * unknown.
     */
    fun projectFor(take: Take): String = take.projectId.ifBlank { scripts.firstOrNull { it.id == take.scriptId }?.projectId.orEmpty() }
    fun assignTake(take: Take, script: Script) { takes = takes.map { if (it.id == take.id) it.copy(scriptId = script.id, projectId = script.projectId) else it }; persist() }
    /**
     * Gives every script a project. A blank projectId gets an id from a name-based UUID of person
     * and folder, so two scripts by the same person in the same folder share one project. A blank
     * folder uses the default name. Missing projects are appended in first-seen order.
     */
    private fun migrateProjects() {
        val found = projects.associateBy { it.id }.toMutableMap()
        scripts = scripts.map { script ->
            val name = script.folder.ifBlank { "Meine Projekte" }
            val id = script.projectId.ifBlank { "legacy-${UUID.nameUUIDFromBytes("${script.person}/$name".toByteArray()) }" }
            if (id !in found) found[id] = StudioProject(id, name, script.person)
            if (script.projectId != id) script.copy(projectId = id) else script
        }
        projects = found.values.toList()
        val projectByScript = scripts.associate { it.id to it.projectId }
        // Takes with a blank project inherit it from their script, or stay empty when the script
        // is unknown.
        takes = takes.map { if (it.projectId.isBlank()) it.copy(projectId = projectByScript[it.scriptId].orEmpty()) else it }
    }
    /**
     * Inserts or replaces each server project unless it is hidden. It is also skipped when a local
     * project that maps to the same server id still holds a pending draft, so the server row does
     * not shadow an unaccepted local draft.
     */
    fun syncProjects(rows: JSONArray) {
        for (index in 0 until rows.length()) {
            val item = rows.getJSONObject(index)
            val id = "team-${item.getString("id")}"
            if (hidden(id)) continue
            val draftConflict = projects.any { project ->
                !project.id.startsWith("team-") && remoteProjectId(project, teamUserId) == item.getString("id") &&
                    (scripts.any { it.projectId == project.id && it.id in pendingDraftIds })
            }
            if (draftConflict) continue
            val value = StudioProject(id, item.getString("name"), item.optString("person"), item.optString("ownerUserId"))
            // Announces a project owned by this user but last changed by someone else, and only if
            // no owned project with that id existed before, so repeated syncs do not announce it
            // again.
            if (value.ownerUserId == teamUserId && teamUserId.isNotBlank() && item.optString("updatedBy") != teamUserId && projects.none { it.id == id && it.ownerUserId == teamUserId }) announce(id)
            projects = if (projects.any { it.id == id }) projects.map { if (it.id == id) value else it } else projects + value
        }
        persist()
    }
    /**
     * Keeps the old take's id, creation time, star and project, and takes everything else from the
     * result.
     */
    fun replaceTake(old: Take, result: Take) {
        takes = takes.map { if (it.id == old.id) result.copy(id = old.id, createdAt = old.createdAt, starred = old.starred, projectId = projectFor(old)) else it }
        // Die alte Datei erst nach dem Schreiben der Metadaten löschen.
        persist { if (old.fileName != result.fileName && old.fileName != result.sourceFileName) takeFile(old).delete() }
    }
    /**
     * Numbers every script still at zero within its project. It continues from the larger of the
     * stored counter and the highest existing number, so a counter of 5 and a maximum of 3 give
     * the next script 6. Counters are stored, so a number freed by deletion is not handed out
     * again.
     */
    private fun numberLocalScripts() {
        val grouped = scripts.groupBy { it.projectId }
        val found = grouped.mapValues { (_, list) -> list.maxOf { it.sequence } }
        val next = projects.associate { it.id to maxOf(prefs.getInt("sequence-${it.id}", 0), found[it.id] ?: 0) }.toMutableMap()
        scripts = scripts.map { script ->
            if (script.sequence > 0) script else script.copy(sequence = ((next[script.projectId] ?: 0) + 1).also { next[script.projectId] = it })
        }
        prefs.edit().apply { next.forEach { (project, value) -> putInt("sequence-$project", value) } }.apply()
    }
    fun save(script: Script) {
        if (!canEditScript(script)) { error = "Dieser Inhalt ist schreibgeschützt."; return }
        // Lokale Projektfolge bleibt stabil, solange ein Skript seinem Projekt
        // folgt.
        val sequence = scripts.firstOrNull { it.id == script.id && it.projectId == script.projectId }?.sequence ?: 0
        // The timestamp is refreshed. A script moved to another project arrives with sequence 0,
        // so numberLocalScripts gives it a new number there.
        scripts = scripts.filterNot { it.id == script.id } + script.copy(updatedAt = System.currentTimeMillis(), sequence = sequence)
        // Migration may fill in a blank projectId, so the takes below read the project back from
        // the updated list.
        migrateProjects(); numberLocalScripts()
        takes = takes.map { if (it.scriptId == script.id) it.copy(projectId = scripts.first { s -> s.id == script.id }.projectId) else it }
        persist()
    }
    // Zuletzt bekannte Bildanzahlen je Skript; unlesbare Daten ergeben eine
    // leere Tabelle.
    var scriptImageCounts by mutableStateOf(runCatching {
        // Keys are server ids without the team- prefix.
        val object_ = JSONObject(prefs.getString("scriptImageCounts", "{}").orEmpty())
        object_.keys().asSequence().associateWith { object_.optInt(it) }
    }.getOrDefault(emptyMap())); private set
    /**
     * Strips the prefix, so a local team id and a raw server id find the same entry.
     */
    fun scriptImageCount(id: String) = scriptImageCounts[id.removePrefix("team-")] ?: 0
    /**
     * Merges server script rows and returns how many were taken over. Image counts are updated for
     * every row, and preferences are written only when the counts changed.
     */
    fun syncTeam(rows: JSONArray): Int {
        // Die Anzahl wird auch dann aktualisiert, wenn ein Skript gerade
        // lokal bearbeitet wird.
        val imageCounts = scriptImageCounts.toMutableMap()
        for (i in 0 until rows.length()) {
            val item = rows.getJSONObject(i)
            if (item.has("imageCount")) {
                val id = item.getString("id").removePrefix("team-")
                val count = item.optInt("imageCount").coerceAtLeast(0)
                imageCounts[id] = count
            }
        }
        if (imageCounts != scriptImageCounts) {
            scriptImageCounts = imageCounts
            prefs.edit().putString("scriptImageCounts", JSONObject(imageCounts).toString()).apply()
        }
        var incoming = 0
        for (index in 0 until rows.length()) {
            val item = rows.getJSONObject(index)
            val id = "team-${item.getString("id")}"
            // Rows are skipped when the script or its project is hidden.
            if (hidden(id) || hidden("team-" + item.optString("projectId"))) continue
            val existing = scripts.firstOrNull { it.id == id }
            val author = item.optString("updatedBy")
            val revision = item.getInt("revision")
            // Neue Skripte anderer in eigenen Projekten als neu markieren.
            if (existing == null && author != teamUserId && projects.any { it.id == "team-" + item.optString("projectId") && it.ownerUserId == teamUserId }) announce(id)
            // A pending draft wins over server content until acceptedDraft clears it. The new
            // marker above is still set for it.
            if (pendingDraftIds.any { it.removePrefix("team-") == item.getString("id") }) continue
            // Skips unchanged rows: the revision is not newer, the sequence is absent or equal,
            // and the project is the same. A blank server project counts as unchanged.
            if (existing != null && (item.optInt("sequence") <= 0 || existing.sequence == item.optInt("sequence")) && revision <= existing.teamRevision &&
                existing.projectId == item.optString("projectId").let { if (it.isBlank()) existing.projectId else "team-$it" }) continue
            // Eine lokal geänderte Version bleibt als Kopie erhalten.
            if (existing != null && teamHash(existing) != existing.teamBase) {
                // The copy gets a random local id and no team data, so it becomes a plain local
                // script.
                scripts = scripts + existing.copy(id = UUID.randomUUID().toString(), title = "${existing.title} · lokale Kopie", teamRevision = 0, teamBase = "")
            }
            // favorite is a local flag and is kept from the existing script. A blank server
            // project keeps the local one.
            val value = Script(id, item.getString("title"), item.getString("text"), item.optString("channel", "Reels"), item.optString("caption"), existing?.favorite ?: false, item.optLong("updatedAt", System.currentTimeMillis()), item.optString("folder"), item.optString("person"), item.optString("status", "Entwurf"), revision, projectId = item.optString("projectId").let { if (it.isBlank()) existing?.projectId.orEmpty() else "team-$it" }, finalVideoId = item.optString("finalVideoId"), reviewNote = item.optString("reviewNote"), swipeHook = item.optString("swipeHook"), sequence = item.optInt("sequence", existing?.sequence ?: 0))
            scripts = scripts.filterNot { it.id == id } + value.copy(teamBase = teamHash(value))
            takes = takes.map { if (it.scriptId == id) it.copy(projectId = value.projectId) else it }
            incoming++
        }
        // Migration gives projectless scripts a project, and the write happens only when something
        // arrived.
        if (incoming > 0) { migrateProjects(); persist() }
        return incoming
    }
    /**
     * Joins the synced fields with NUL separators and hashes them as hex SHA-256. swipeHook is
     * added only when it is non-blank, so a blank hook gives the same hash as a script without
     * one.
     */
    private fun teamHash(value: Script): String {
        val bytes = listOf(value.title, value.text, value.caption, value.channel, value.folder, value.person, value.status).let {
            if (value.swipeHook.isBlank()) it else it + value.swipeHook
        }.joinToString("\u0000").toByteArray()
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
    fun toggleFavorite(script: Script) {
        scripts = scripts.map { if (it.id == script.id) it.copy(favorite = !it.favorite) else it }
        persist()
    }
    /**
     * Unlike removeItem, this does not hide the id, delete takes or touch media.
     */
    fun remove(script: Script) {
        setPending(pendingDraftIds - script.id)
        scripts = scripts.filterNot { it.id == script.id }
        persist()
    }
    /**
     * New takes go to the front, with their project resolved at insertion.
     */
    fun addTake(take: Take) { takes = listOf(take.copy(projectId = projectFor(take))) + takes; persist() }
    fun star(take: Take) {
        takes = takes.map { if (it.id == take.id) it.copy(starred = !it.starred) else it }
        persist()
    }
    fun removeTake(take: Take) {
        // Der sichtbare Eintrag erst nach der Löschung des lokalen Mediums
        // entfernen; ein Fehler kann so nicht zu verwaisten Originaldateien
        // führen.
        val file = takeFile(take)
        // A file that never existed counts as removed. Only a failed delete of an existing file
        // stops with an error.
        if (file.exists() && !file.delete()) {
            error = "Die Aufnahme konnte nicht gelöscht werden."; return
        }
        File(getApplication<Application>().filesDir, "media/capture-${take.id}.wav").delete()
        File(getApplication<Application>().filesDir, "media/capture-${take.id}.json").delete()
        if (take.sourceFileName.isNotBlank() && take.sourceFileName != take.fileName) sourceFile(take).delete()
        AtomicFile(File(getApplication<Application>().filesDir, "edit-${take.id}.json")).delete()
        takes = takes.filterNot { it.id == take.id }
        persist()
    }
    val takeDirectory = File(app.filesDir, "takes").apply { mkdirs() }
    val avatarFile = File(app.filesDir, "profile.jpg")
    /**
     * Only the last path segment of the stored name is used. sourceFile falls back to the take's
     * own file.
     */
    fun sourceFile(take: Take) = File(takeDirectory, File(take.sourceFileName.ifBlank { take.fileName }).name)
    fun takeFile(take: Take) = File(takeDirectory, File(take.fileName).name)
    /**
     * Held around every write in persist, so two writes never run at the same time.
     */
    private val writes = Mutex()
    /**
     * Each field is stored under a short key that readSettings reads back with its default.
     */
    fun updateSettings(value: PromptSettings) {
        settings = value
        prefs.edit().putFloat("font", value.fontSize).putFloat("speed", value.speed)
            .putFloat("spacing", value.lineSpacing).putFloat("width", value.width)
            .putFloat("opacity", value.opacity).putInt("countdown", value.countdown)
            .putBoolean("mx", value.mirrorX).putBoolean("my", value.mirrorY)
            .putBoolean("guide", value.guide).putBoolean("grid", value.grid)
            .putBoolean("front", value.frontCamera).putString("quality", value.quality)
            .putInt("wpm", value.wpm).putBoolean("remote", value.remote).putBoolean("step", value.stepMode)
            .putFloat("height", value.panelHeight).putString("color", value.textColor).apply()
    }
    private fun readSettings() = PromptSettings(
        prefs.getFloat("font", 30f), prefs.getFloat("speed", 36f),
        prefs.getFloat("spacing", 1.45f), prefs.getFloat("width", 0.90f),
        prefs.getFloat("opacity", 0.82f), prefs.getInt("countdown", 3),
        prefs.getBoolean("mx", false), prefs.getBoolean("my", false),
        prefs.getBoolean("guide", true), prefs.getBoolean("grid", false),
        prefs.getBoolean("front", true), prefs.getString("quality", "FHD")!!,
        prefs.getInt("wpm", 135), prefs.getBoolean("remote", true),
        prefs.getBoolean("step", false), prefs.getFloat("height", .48f),
        prefs.getString("color", "Weiß")!!
    )
    /**
     * Settings load synchronously. The library is read on IO and parsed on Default, and state is
     * set back in the launching coroutine.
     */
    init {
        settings = readSettings()
        viewModelScope.launch {
            try {
                val root = withContext(Dispatchers.IO) { loadRoot(app, this@StudioStore) }
                // With no stored file, the app starts with one welcome script, which the migration
                // below places in a project.
                if (root == null) {
                    scripts = listOf(Script(title = "Dein erster Take", text = Templates.welcome))
                } else {
                    // Pending drafts from the file replace the set read from preferences at
                    // construction.
                    root.optJSONArray("pendingDrafts")?.let { rows ->
                        setPending((0 until rows.length()).map { rows.getString(it) }.toSet())
                    }
                    // Große Datenbanken parsen außerhalb des Haupt-Threads.
                    scripts = withContext(Dispatchers.Default) { readScriptsFromRoot(this@StudioStore, root) }
                    val projectRows = root.optJSONArray("projects") ?: JSONArray()
                    projects = (0 until projectRows.length()).map {
                        val item = projectRows.getJSONObject(it)
                        StudioProject(item.getString("id"), item.getString("name"), item.optString("person"), item.optString("ownerUserId"))
                    }
                    val rows = root.optJSONArray("takes") ?: JSONArray()
                    takes = withContext(Dispatchers.Default) { takesFromRows(rows) }
                }
            } catch (e: Exception) {
                // Ein defektes Archiv darf gespeicherte Skripte nicht durch
                // einen leeren Automatik-Speicher überschreiben.
                error = "Bibliothek konnte nicht geladen werden. Die gespeicherte Datei bleibt erhalten: ${e.localizedMessage}"
                // ready is still set, so the UI leaves its loading state and can show the error.
                ready = true
                return@launch
            }
            // Runs after both branches, so the welcome script on a first start is saved too.
            migrateProjects()
            numberLocalScripts()
            persist(); ready = true
        }
    }
    /**
     * The backup holds scripts only, not projects or takes.
     */
    fun backup(): String = JSONObject().put("version", 1).put("scripts", scriptJson(scripts)).toString(2)
    fun importBackup(raw: String): Int {
        // Imported scripts get fresh random ids, so they never replace existing ones. The return
        // value is the number added.
        val imported = readScripts(JSONObject(raw).getJSONArray("scripts")).map { it.copy(id = UUID.randomUUID().toString()) }
        scripts = scripts + imported; migrateProjects(); persist()
        return imported.size
    }
    /**
     * Writes the same keys that readScripts reads back.
     */
    internal fun scriptJson(items: List<Script>) = JSONArray().apply {
        items.forEach { put(JSONObject().put("id", it.id).put("title", it.title).put("text", it.text)
            .put("channel", it.channel).put("caption", it.caption).put("favorite", it.favorite)
            .put("updatedAt", it.updatedAt).put("folder", it.folder).put("person", it.person)
            .put("status", it.status).put("teamRevision", it.teamRevision).put("finalVideoId", it.finalVideoId)
            .put("reviewNote", it.reviewNote).put("swipeHook", it.swipeHook)
            .put("sequence", it.sequence).put("teamBase", it.teamBase).put("projectId", it.projectId)) }
    }
    /**
     * id, title and text are required, and a missing one throws. Other fields fall back to
     * defaults, with updatedAt defaulting to the current time.
     */
    internal fun readScripts(rows: JSONArray) = (0 until rows.length()).map {
        val item = rows.getJSONObject(it)
        Script(item.getString("id"), item.getString("title"), item.getString("text"),
            item.optString("channel", "Reels"), item.optString("caption"), item.optBoolean("favorite"),
            item.optLong("updatedAt", System.currentTimeMillis()), item.optString("folder"), item.optString("person"),
            item.optString("status", "Entwurf"), item.optInt("teamRevision"), item.optString("teamBase"),
            item.optString("projectId"), item.optString("finalVideoId"), item.optString("reviewNote"), item.optString("swipeHook"),
            item.optInt("sequence"))
    }
    /**
     * Captures the lists before launching, so the write stores the state as of this call even if
     * later calls change it. A failed write only sets error, and the state is kept.
     */
    private fun persist(afterWrite: () -> Unit = {}) {
        val pending = pendingDraftIds
        val projectSnapshot = projects
        val scriptSnapshot = scripts
        val takeSnapshot = takes
        viewModelScope.launch {
            // Schreibvorgänge laufen nacheinander.
            writes.withLock {
                try {
                    withContext(Dispatchers.IO) { persistSnapshot(scriptSnapshot, pending, this@StudioStore, afterWrite, projectSnapshot, takeSnapshot) }
                } catch (e: Exception) { error = "Speichern fehlgeschlagen: ${e.localizedMessage}" }
            }
        }
    }
}
