/*
 * Loads the creator directory, then parses the saved studio JSON root if it exists.
 */
package de.valleza.app

import android.app.Application
import org.json.JSONObject

internal suspend fun loadRoot(
    app: Application,
    store: StudioStore
): JSONObject? {
    CreatorDirectory.load(app)
    // Returns null when no base file has been written yet, so callers must handle a first run.
    return if (store.disk.baseFile.exists()) {
        store.disk.openRead().bufferedReader().use { JSONObject(it.readText()) }
    } else null
}
