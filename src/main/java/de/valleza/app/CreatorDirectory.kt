/*
 * Keeps the creator directory in memory as Compose state, backed by creators.json in the app's
 * files directory. load reads the file only on its first call and treats a missing or malformed
 * file as an empty list. update writes the server rows atomically and only then replaces the
 * published list. find looks up one identity in whatever list is current.
 */
package de.valleza.app

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.json.JSONArray

// Locally cached creator directory: identity and folder colour for each member.
object CreatorDirectory {
    var people by mutableStateOf<List<CreatorIdentity>>(emptyList())
        private set
    private var loaded = false

    fun load(context: Context) {
        if (loaded) return
        // The flag is set before reading, so a failed read still counts as loaded and is not
        // retried.
        loaded = true
        val rows = runCatching { JSONArray(File(context.filesDir, "creators.json").readText()) }
            .getOrElse { JSONArray() }
        people = parse(rows)
    }

    /**
     * Absent fields become empty strings, except folder colour, which defaults to turquoise.
     */
    private fun parse(rows: JSONArray): List<CreatorIdentity> = (0 until rows.length()).map { i ->
        rows.getJSONObject(i).let { CreatorIdentity(it.optString("userId"), it.optString("name"),
            it.optString("folderColor", "turquoise"), it.optString("avatarVersion")) }
    }

    fun update(context: Context, rows: JSONArray?) {
        if (rows == null) return
        // Persist before publishing the new directory to the UI.
        val file = AtomicFile(File(context.filesDir, "creators.json"))
        val stream = file.startWrite()
        try {
            stream.write(rows.toString().toByteArray()); file.finishWrite(stream)
            // Setting loaded here stops a later load from replacing these rows with the file
            // contents.
            people = parse(rows); loaded = true
        } catch (error: Exception) {
            // On failure the previous file is kept, people stays unchanged and the exception
            // reaches the caller.
            file.failWrite(stream)
            throw error
        }
    }

    /**
     * Returns null when nothing matches, including before any load.
     */
    fun find(id: String): CreatorIdentity? = people.firstOrNull { it.id == id }
}
