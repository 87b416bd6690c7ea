/*
 * Keeps a local media library as pairs of files under filesDir/media: a "<id>.media" payload and a
 * "<id>.json" sidecar describing it. reload rebuilds the observable assets list from the sidecars
 * alone. The team index is a JSON file written through AtomicFile and exposed as Compose state.
 * Team asset ids and media folder ids that the user removes are recorded in SharedPreferences, so
 * they stay hidden later. removeScope removes matching assets, then drops the matching row from
 * the index and saves the result through saveTeamIndex.
 */
package de.valleza.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MediaLibrary(private val context: Context) {
    /**
     * The "ids" key holds hidden team asset ids, and the "folders" key holds hidden media folder
     * ids.
     */
    private val prefs = context.getSharedPreferences("media-hidden", Context.MODE_PRIVATE)
    private val indexFile = File(context.filesDir, "team-media-index.json")
    /**
     * A missing or unparsable index falls back to an empty JSONObject, and only this class can
     * replace it.
     */
    var teamIndex by mutableStateOf(runCatching { JSONObject(String(AtomicFile(indexFile).readFully(), Charsets.UTF_8)) }.getOrDefault(JSONObject())); private set
    val directory = File(context.filesDir, "media").apply { mkdirs() }
    var assets by mutableStateOf(emptyList<StudioAsset>()); private set

    init {
        CreatorDirectory.load(context)
        reload()
    }
    fun isHidden(id: String) = prefs.getStringSet("ids", emptySet())!!.contains(id)

    fun remove(asset: StudioAsset, hide: Boolean = true) {
        // Team assets are remembered as hidden so they are not fetched again
        if (hide && asset.id.startsWith("team-"))
            prefs.edit().putStringSet("ids", prefs.getStringSet("ids", emptySet())!!.toSet() + asset.id).apply()
        // If the payload cannot be deleted, this throws before the sidecar is touched, so the
        // asset stays listed.
        if (file(asset).exists() && !file(asset).delete()) error("Medium konnte nicht gelöscht werden")
        // The asset disappears from assets because reload only reads sidecars.
        File(directory, "${asset.id}.json").delete(); reload()
    }
    /**
     * Server ids map to local ids with a "team-" prefix, so id "42" matches "team-42". hide=false
     * keeps these deletions out of the hidden set.
     */
    fun applyDeleted(rows: JSONArray) {
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            if (row.optString("kind") == "asset")
                assets.firstOrNull { it.id == "team-${row.getString("id")}" }?.let { remove(it, false) }
        }
    }
    fun saveTeamIndex(json: JSONObject) {
        CreatorDirectory.update(context, json.optJSONArray("creators"))
        // Missing creators keep the previous index's creators, but any other missing section is
        // saved as an empty array.
        val creators = json.optJSONArray("creators") ?: teamIndex.optJSONArray("creators") ?: JSONArray()
        val next = JSONObject().put("creators", creators).put("mediaFolders", json.optJSONArray("mediaFolders") ?: JSONArray())
            .put("projects", json.optJSONArray("projects") ?: JSONArray()).put("scripts", json.optJSONArray("scripts") ?: JSONArray())
        val atomic = AtomicFile(indexFile); val stream = atomic.startWrite()
        // teamIndex is only replaced after finishWrite succeeds. On failure, failWrite discards
        // the partial write and the old file stays.
        try { stream.write(next.toString().toByteArray(Charsets.UTF_8)); atomic.finishWrite(stream); teamIndex = next }
        catch (exception: Exception) { atomic.failWrite(stream); throw exception }
    }

    /**
     * Media folders are checked against this class's "folders" set. Every other kind is checked as
     * "team-<id>" in the prompter preferences.
     */
    fun hiddenFolder(kind: String, id: String): Boolean {
        val media = context.getSharedPreferences("media-hidden", Context.MODE_PRIVATE).getStringSet("folders", emptySet())!!
        val script = context.getSharedPreferences("prompter", Context.MODE_PRIVATE).getStringSet("hiddenItems", emptySet())!!
        return if (kind == "media-folder") id in media else "team-$id" in script
    }

    fun removeScope(kind: String, id: String, hide: Boolean) {
        // For example, "team-7" becomes "7", which is compared with the projectId, scriptId or
        // mediaFolderId field. Any kind other than project or script is treated as a media folder.
        val raw = id.removePrefix("team-")
        assets.filter { asset -> when (kind) { "project" -> asset.projectId; "script" -> asset.scriptId; else -> asset.mediaFolderId } == raw }.forEach { remove(it, hide) }
        if (kind == "media-folder" && hide) prefs.edit().putStringSet("folders", prefs.getStringSet("folders", emptySet())!!.toSet() + raw).apply()
        val key = when (kind) { "project" -> "projects"; "script" -> "scripts"; else -> "mediaFolders" }
        // The index is copied through its string form so teamIndex is not mutated before
        // saveTeamIndex succeeds.
        val next = JSONObject(teamIndex.toString()); val rows = next.optJSONArray(key) ?: JSONArray()
        next.put(key, JSONArray((0 until rows.length()).map(rows::getJSONObject).filterNot { it.optString("id") == raw }))
        saveTeamIndex(next)
    }

    fun reload() {
        // A missing directory gives an empty list, and sidecars that cannot be parsed are skipped.
        assets = directory.listFiles()?.filter { it.extension == "json" }?.mapNotNull {
            runCatching {
                val json = JSONObject(it.readText())
                StudioAsset(json.getString("id"), json.getString("name"), json.getString("fileName"), json.getString("mime"), json.optString("folder"), json.optString("projectId"), json.optString("scriptId"), json.optString("mediaFolderId"), json.optString("creator"), json.optString("projectName"), json.optString("scriptTitle"))
            }.getOrNull()
        }?.sortedBy { it.name.lowercase() } ?: emptyList()
    }
    /**
     * Only the last path segment is kept, so the file always resolves directly inside directory.
     */
    fun file(asset: StudioAsset) = File(directory, File(asset.fileName).name)
    fun `import`(uri: Uri, folder: String = ""): StudioAsset {
        val mime = context.contentResolver.getType(uri) ?: error("Dateiformat unbekannt")
        require(mime.startsWith("image/") || mime.startsWith("audio/")) { "Bitte Bild oder Audiodatei wählen." }
        val name = context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: "Medium"
        val id = UUID.randomUUID().toString(); val target = File(directory, "$id.media")
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var written = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        written += read
                        // The limit is checked before each write, so a 100 MiB + 1 byte source
                        // throws without writing the last chunk. The catch below then deletes the
                        // partial payload.
                        require(written <= 100 * 1024 * 1024) { "Maximal 100 MB pro Medium." }
                        output.write(buffer, 0, read)
                    }
                }
            } ?: error("Datei nicht lesbar")
            // The sidecar is written after the copy finishes. If writing it fails, the catch
            // deletes the payload.
            return StudioAsset(id, name, target.name, mime, folder).also {
                File(directory, "$id.json").writeText(JSONObject().put("id", id).put("name", name).put("fileName", target.name).put("mime", mime).put("folder", folder).toString())
            }
        } catch (exception: Exception) { target.delete(); throw exception }
    }
}
