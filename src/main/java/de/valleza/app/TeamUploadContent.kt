/*
 * Renders the upload screen for one take: its size and duration, the team metadata, a Wi-Fi-only
 * switch, progress while sending, and buttons to start, resume or cancel the upload. All state is
 * owned by the caller and passed in as MutableState objects, so this composable only reads and
 * writes them. The same objects are handed to startTeamUpload, so whatever it writes appears here
 * on the next recomposition. Metadata and actions appear only after `ready` is true. While `busy`
 * is true, the start button is replaced by progress and a cancel button driven by `sent` and
 * `job`.
 */
package de.valleza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

@Composable
internal fun TeamUploadContent(
    padding: PaddingValues,
    take: Take,
    file: File,
    script: Script?,
    store: StudioStore,
    context: Context,
    metadata: MutableState<JSONObject>,
    scope: CoroutineScope,
    saved: File,
    preferences: SharedPreferences,
    uploadId: String,
    onLogin: () -> Unit,
    ready: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    wifiOnly: MutableState<Boolean>,
    sent: MutableLongState,
    job: MutableState<Job?>,
    message: MutableState<String>,
    completed: MutableState<Boolean>,
    mobileConsent: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The size is shown in MiB: 10,485,760 bytes gives 10.0 MB. String.format uses the default
        // locale, so the decimal separator can be a comma.
        SectionTitle(
            take.title,
            String.format(
                ScriptTools.duration(take.durationMs) + " · %.1f MB",
                file.length() / 1024.0 / 1024.0
            )
        )
        Text(
            "Du gibst diese Videofassung frei und lädst sie ins Team hoch. Frühere Takes bleiben auf deinem Handy.",
            color = Muted
        )
        // optString yields an empty string for missing keys, so missing metadata shows blanks
        // rather than throwing.
        if (ready.value) {
            Text(
                metadata.value.optString("person") + " / " + metadata.value.optString("folder"),
                color = Muted
            )
            Text(
                metadata.value.optString("title"),
                style = MaterialTheme.typography.titleMedium
            )
            // The team picker is offered only when there is no script or the script has
            // teamRevision 0. `choosing` lives in remember and controls whether the dropdown is
            // open.
            if (script == null || script.teamRevision == 0) {
                var choosing by remember { mutableStateOf(false) }
                TextButton(
                    onClick = { choosing = true },
                    enabled = !busy.value && !locked.value
                ) {
                    Text("Team wählen")
                }
                DropdownMenu(
                    expanded = choosing,
                    onDismissRequest = { choosing = false }
                ) {
                    // Only scripts with teamRevision > 0 are listed. Picking one copies the
                    // JSONObject through toString and assigns the copy. Putting the key into the
                    // existing object would not change the state reference, so nothing would
                    // recompose.
                    store.scripts.filter { it.teamRevision > 0 }.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.title) },
                            onClick = {
                                metadata.value = JSONObject(metadata.value.toString()).put("scriptId", item.id)
                                choosing = false
                            }
                        )
                    }
                }
            }
            Text(
                "Hochgeladen von: wird aus deiner Team-Anmeldung übernommen.",
                color = Muted
            )
            // When `locked` is true the team button above is also disabled, so the upload
            // assignment cannot be changed while resuming.
            if (locked.value) {
                Text(
                    "Die Upload-Zuordnung bleibt beim Fortsetzen gleich. Nach Abschluss kannst du die Details im Dashboard bearbeiten.",
                    color = Muted
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Nur über WLAN hochladen")
                // The switch is disabled while an upload runs, so the preference cannot change
                // mid-transfer.
                Switch(
                    checked = wifiOnly.value,
                    onCheckedChange = { wifiOnly.value = it },
                    enabled = !busy.value
                )
            }
            // 536870912 bytes is exactly 512 MiB. The warning appears only above that, matching
            // the upper bound used for canUpload below.
            if (file.length() > 536870912L) {
                Text(
                    "Dieses Video ist größer als 512 MB. Bitte zuerst kürzen und die kürzere Kopie hochladen.",
                    color = Coral
                )
            }
            if (busy.value) {
                // The fraction is sent bytes over file length, for example 268435456 / 536870912 =
                // 0.5. The zero-length check avoids dividing by zero for an empty file.
                LinearProgressIndicator(
                    progress = { if (file.length() > 0L) sent.longValue.toFloat() / file.length() else 0.0f },
                    modifier = Modifier.fillMaxWidth()
                )
                // Once every byte is sent, the label switches to the confirmation text while the
                // upload waits for completion.
                Text(
                    String.format(
                        "%.1f / %.1f MB · %s",
                        sent.longValue / 1024.0 / 1024.0,
                        file.length() / 1024.0 / 1024.0,
                        if (sent.longValue == file.length()) "Abschluss wird bestätigt …" else "Bitte App geöffnet lassen"
                    )
                )
                // Cancelling goes through the stored Job. If no job has been set yet, the tap does
                // nothing.
                CueButton(
                    onClick = { job.value?.cancel() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Upload abbrechen")
                }
            } else {
                // The length must be from 24 bytes up to 536870912 bytes inclusive. A file of
                // exactly 512 MiB passes, while 23 bytes or 512 MiB plus one byte leave the button
                // disabled.
                val length = file.length()
                // Upload only within the size limits and when the chosen script is a synced team script.
                val canUpload: Boolean =
                    if (24L <= length && length < 536870913L) {
                        // The script ids are compared with any "team-" prefix removed, so
                        // "team-42" in the store matches "42" in the metadata. Scripts that have a
                        // pending draft, or that are not yet team-synced, do not qualify.
                        store.scripts.any { item ->
                            item.teamRevision > 0 &&
                                !store.pendingDraftIds.contains(item.id) &&
                                item.id.removePrefix("team-") ==
                                metadata.value.optString("scriptId").removePrefix("team-")
                        }
                    } else {
                        false
                    }
                // On Wi-Fi the upload starts at once and wifiOnly is forced to true. Otherwise
                // nothing starts here: mobileConsent is set, leaving the decision to whoever
                // observes it.
                CueButton(
                    onClick = {
                        if (isOnWifi(context)) {
                            wifiOnly.value = true
                            startTeamUpload(
                                scope,
                                message,
                                metadata,
                                wifiOnly,
                                file,
                                store,
                                preferences,
                                uploadId,
                                busy,
                                saved,
                                locked,
                                context,
                                sent,
                                take,
                                completed,
                                job
                            )
                        } else {
                            mobileConsent.value = true
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canUpload
                ) {
                    // The icon and label use `completed` first, then `locked`. A finished upload
                    // therefore reads "Bereits hochgeladen" even if `locked` is still true.
                    Icon(
                        if (completed.value) Icons.Default.Done else Icons.Default.Send,
                        contentDescription = null
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        if (completed.value) "Bereits hochgeladen"
                        else if (locked.value) "Upload fortsetzen"
                        else "Ausgewählte Fassung hochladen"
                    )
                }
            }
            // The completion note is shown whether or not an upload is running, because it sits
            // outside the busy/idle branch.
            if (completed.value) {
                Text(
                    "Diese Videofassung wurde ins Team hochgeladen. Ein erneuter Versuch erzeugt keine zweite Kopie, solange das Online-Video existiert.",
                    color = Lime
                )
            }
            // Re-login is blocked during an upload, so the credentials cannot change mid-transfer.
            TextButton(
                onClick = onLogin,
                enabled = !busy.value
            ) {
                Text("Neu anmelden")
            }
        }
        // The status message is shown even before `ready` is true, in Lime once the upload has
        // completed and in Muted otherwise.
        if (message.value.isNotBlank()) {
            Text(
                message.value,
                color = if (completed.value) Lime else Muted
            )
        }
        Text(
            "Maximal 512 MB pro Video. Unterbrochene Uploads lassen sich hier fortsetzen. Es startet kein automatischer Upload im Hintergrund.",
            color = Muted
        )
    }
}
