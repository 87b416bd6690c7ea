/*
 * Works out which recorded takes of a project still need uploading and whether the whole project
 * counts as delivered, then renders one button that either starts that upload or marks the project
 * complete on the server. `ProjectDelivery` recomputes `pendingProjectTakes` and
 * `projectDelivered` from the store on each recomposition. While takes are pending, the button
 * opens a preview dialog. Confirming it starts `store.delivery` at once on Wi-Fi, or first shows
 * `MobileDataDialog` for consent on other networks. Once every script is delivered and nothing is
 * pending, the same button posts the project id to a completion endpoint.
 */
package de.valleza.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Returns false when there is no active network or no capabilities for it, so being offline also
 * leads to the mobile-data prompt.
 */
internal fun isOnWifi(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
    return caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
}

/**
 * A script counts as delivered only with a non-blank final video id and status "Fertig" or "Zur
 * Freigabe"; any other status, such as "Korrektur nötig", keeps it open.
 */
internal fun scriptDelivered(s: Script): Boolean =
    s.finalVideoId.isNotBlank() && (s.status == "Fertig" || s.status == "Zur Freigabe")

internal fun projectDelivered(store: StudioStore, id: String): Boolean {
    val scripts = store.scripts.filter { it.projectId == id }
    // The emptiness check is needed because `all` is true on an empty list, so a project without
    // scripts would otherwise count as delivered.
    return scripts.isNotEmpty() && scripts.all(::scriptDelivered)
}

internal fun pendingProjectTakes(store: StudioStore, id: String): List<Take> {
    // These preferences hold a boolean per `teamUploadId(take)` key, marking uploads already
    // confirmed.
    val uploads = store.getApplication<Application>().getSharedPreferences("team-uploads", 0)
    val byScript = store.scripts.filter { it.projectId == id }.associateBy { it.id }
    // Takes of scripts outside this project are dropped. For a script marked "Korrektur nötig"
    // with `updatedAt` 100, a take created at 90 is skipped and one created at 120 is kept.
    return store.takes
        .filter { take ->
            val script = byScript[take.scriptId] ?: return@filter false
            // Skip takes already uploaded or set as final, and takes older than a correction request.
            !uploads.getBoolean(teamUploadId(take), false) &&
                script.finalVideoId != teamUploadId(take) &&
                (script.status != "Korrektur nötig" || take.createdAt > script.updatedAt)
        }
        .sortedWith(compareBy({ byScript[it.scriptId]?.sequence ?: 0 }, { it.createdAt }))
}

@Composable
internal fun MobileDataDialog(close: () -> Unit, proceed: () -> Unit) {
    val context = LocalContext.current
    CueDialog(onClose = close) {
        Text("Mit mobilen Daten hochladen?", style = MaterialTheme.typography.titleLarge)
        Text("Du bist gerade nicht mit WLAN verbunden. Videos können viel Datenvolumen verbrauchen.")
        CueButton({ close(); proceed() }) { Text("Jetzt hochladen") }
        CueButton({
            close()
            context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }) { Text("WLAN-Einstellungen öffnen") }
        TextButton(close) { Text("Später") }
    }
}

@Composable
internal fun ProjectDelivery(store: StudioStore, project: StudioProject) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The delivery state's `active` flag disables the button, and its message is shown below it.
    val upload = store.delivery.state
    var consent by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    val pending = pendingProjectTakes(store, project.id)
    // Both checks are required, since a script can already have a final video while newer takes of
    // it still await upload.
    val done = projectDelivered(store, project.id) && pending.isEmpty()
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        CueButton(
            onClick = {
                if (done) {
                    scope.launch {
                        try {
                            // The server id drops a leading "team-" prefix, so "team-42" is sent
                            // as "42"; other ids pass unchanged.
                            val body = JSONObject().put("projectId", project.id.removePrefix("team-")).toString().encodeToByteArray()
                            profileRequest("/api/projects/complete", "POST", body)
                            message = "Projekt erledigt ✓"
                        } catch (error: Exception) {
                            // A null `localizedMessage` becomes an empty string, which the
                            // `isNotBlank` check below then hides.
                            message = error.localizedMessage.orEmpty()
                        }
                    }
                } else {
                    preview = true
                }
            },
            enabled = !upload.active && (pending.isNotEmpty() || done),
        ) {
            Icon(if (done) Icons.Rounded.TaskAlt else Icons.Rounded.CloudUpload, null)
            Spacer(Modifier.width(8.dp))
            Text(if (done) "Erledigt ✓" else "Alle Videos freigeben & hochladen")
        }
    }
    if (message.isNotBlank()) Text(message, color = Muted)
    if (upload.message.isNotBlank()) Text(upload.message, color = Muted)
    if (preview) {
        CueDialog({ preview = false }) {
            Text("${pending.size} Videos freigeben", style = MaterialTheme.typography.titleLarge)
            Text("Alle noch nicht hochgeladenen Aufnahmen dieses Projekts werden nacheinander übertragen – auch mehrere Takes pro Skript. Bereits bestätigte Uploads werden übersprungen. Bitte die App geöffnet lassen.")
            pending.forEach { Text(it.title) }
            CueButton({
                preview = false
                // On Wi-Fi, delivery starts at once with `false`; otherwise the consent dialog
                // opens, and its proceed action starts delivery with `true`.
                if (isOnWifi(context)) store.delivery.start(project.id, false) else consent = true
            }) { Text("Freigeben & hochladen") }
            TextButton({ preview = false }) { Text("Abbrechen") }
        }
    }
    if (consent) {
        MobileDataDialog({ consent = false }) {
            store.delivery.start(project.id, true)
        }
    }
}
