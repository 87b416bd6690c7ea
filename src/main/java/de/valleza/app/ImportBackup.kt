/*
 * Reads a backup document as text on the IO dispatcher with a length cap, hands it to the store
 * for import and reports the imported count; any failure sets store.error.
 */
package de.valleza.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Obergrenze für die Textlänge einer Sicherung
private const val BACKUP_LIMIT = 10_000_000

internal suspend fun runRestore(
    store: StudioStore,
    context: Context,
    uri: Uri,
    notice: (String) -> Unit,
) {
    try {
        val data = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.bufferedReader().use { reader ->
                checkNotNull(reader) { "Datei nicht lesbar" }
                // Reading stops past the limit below, so an oversized file is never held whole.
                buildString { val chunk = CharArray(8192); while (length < BACKUP_LIMIT) { val n = reader.read(chunk); if (n < 0) break; append(chunk, 0, n) } }
            }
        }
        // Reading halts once length reaches BACKUP_LIMIT, so any file at least that long fails
        // here instead of importing truncated text.
        require(data.length < BACKUP_LIMIT) { "Sicherung zu groß" }
        val count = store.importBackup(data)
        notice("$count Projekte als neue Kopien importiert.")
    } catch (e: Exception) {
        store.error = "Import fehlgeschlagen: ${e.localizedMessage}"
    }
}
