/*
 * Writes the store's backup text to a chosen document URI on the IO dispatcher, then reports
 * success through notice or records failure in store.error.
 */
package de.valleza.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runBackup(
    store: StudioStore,
    context: Context,
    uri: Uri,
    notice: (String) -> Unit,
) {
    val data = store.backup()
    try {
        withContext(Dispatchers.IO) {
            // If the resolver returns no stream, writer is null and checkNotNull throws into the
            // catch below.
            context.contentResolver.openOutputStream(uri)?.bufferedWriter().use { writer ->
                checkNotNull(writer) { "Zieldatei nicht beschreibbar" }
                writer.write(data)
            }
        }
        notice("Skripte und Beitragstexte wurden gesichert. Videos bitte separat exportieren.")
    } catch (e: Exception) {
        store.error = "Sicherung fehlgeschlagen: ${e.localizedMessage}"
    }
}
