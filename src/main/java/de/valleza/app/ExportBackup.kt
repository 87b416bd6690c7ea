package de.valleza.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun exportBackup(
    store: StudioStore,
    context: Context,
    uri: Uri,
    notice: MutableState<String>,
) {
    // The backup text is taken before the IO switch, so it reflects the store at the moment export
    // starts.
    val data = store.backup()
    try {
        withContext(Dispatchers.IO) {
            // A null stream makes the writer null; use still runs, and checkNotNull turns it into
            // an exception caught below.
            context.contentResolver.openOutputStream(uri)?.bufferedWriter().use { writer ->
                checkNotNull(writer) { "Zieldatei nicht beschreibbar" }
                writer.write(data)
            }
        }
        notice.value = "Skripte und Beitragstexte wurden gesichert. Videos bitte separat exportieren."
    } catch (e: Exception) {
        store.setError("Sicherung fehlgeschlagen: ${e.localizedMessage}")
    }
}
