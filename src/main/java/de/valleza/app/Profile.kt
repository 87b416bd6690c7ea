package de.valleza.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.CookieManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Runs the call on the IO dispatcher and reuses the WebView's cookie for TEAM_URL, or an empty
 * string when there is none. A 2xx reply returns its parsed JSON object. Any other status throws
 * IllegalArgumentException, and a 2xx body that is not a JSON object throws IllegalStateException.
 * The connection is disconnected in both cases.
 */
suspend fun profileRequest(path: String, method: String = "GET", body: ByteArray? = null): JSONObject =
    withContext(Dispatchers.IO) {
        val c = teamRequest(path, CookieManager.getInstance().getCookie(TEAM_URL) ?: "")
        try {
            c.requestMethod = method
            // Writing requests carry the team site as Origin.
            if (method != "GET") c.setRequestProperty("Origin", TEAM_URL)
            if (body != null) {
                c.doOutput = true
                // The content type follows the path. "/api/team/avatar" sends the body as
                // image/jpeg, and "/api/team/profile" or "/api/library/delete" send
                // application/json.
                c.setRequestProperty("Content-Type", if (path.contains("avatar")) "image/jpeg" else "application/json")
                // Sets Content-Length to body.size. It has to come before outputStream is opened.
                c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
            // Reading responseCode sends the request. Only 200 to 299 counts as success: a 204
            // with an empty body passes here, but its "" text fails parsing and then fails
            // checkNotNull.
            val ok = c.responseCode in 200..299
            // errorStream can be null for an error reply, and then the text stays empty.
            val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            // A body that is not a JSON object, such as an HTML error page, becomes null here
            // instead of throwing.
            val json = runCatching { JSONObject(text) }.getOrNull()
            // The server's "error" field becomes the exception message, which callers such as the
            // save and delete buttons show to the user; a body without one falls back to the
            // fixed German hint.
            require(ok) { json?.optString("error").orEmpty().ifBlank { "Bitte Team-Anmeldung prüfen." } }
            checkNotNull(json) { "Ungültige Team-Antwort" }
        } finally {
            c.disconnect()
        }
    }

/**
 * Any failure first marks the team as disconnected and is then rethrown. This lets callers such as
 * ProfileDialog show their own offline message while the store already reflects the lost
 * connection.
 */
suspend fun refreshProfile(store: StudioStore) {
    try {
        refreshProfileData(store)
    } catch (e: Exception) {
        store.updateTeamConnection(false)
        throw e
    }
}

/**
 * The status is stored before any check. Only an "approved" status goes on to set the user, the
 * rights and the profile. The connection is marked true only after the profile request has also
 * succeeded.
 */
private suspend fun refreshProfileData(store: StudioStore) {
    val status = profileRequest("/api/team/status")
    store.applyTeamStatus(status)
    if (status.optString("status") != "approved") {
        store.setRights(emptySet())
        store.updateTeamConnection(false)
        return
    }
    store.setTeamUser(status.optString("userId"))
    val rights = status.optJSONArray("permissions")
    // Turns the permissions array into a set of strings. A missing array gives an empty set, and
    // duplicate entries collapse into one.
    store.setRights(rights?.let { r -> (0 until r.length()).map { r.getString(it) }.toSet() } ?: emptySet())
    val p = profileRequest("/api/team/profile")
    store.updateTeamConnection(true)
    // A profile without "name" makes getString throw, so the whole refresh fails. Theme and folder
    // colour fall back to "System" and "turquoise".
    store.localProfile(p.getString("name"), p.optString("theme", "System"), p.optString("folderColor", "turquoise"))
    val version = p.optString("avatarVersion")
    // Nothing to fetch when the version is known and its file (if any) is already here.
    if (version == store.avatarVersion && (version.isEmpty() || store.avatarFile.exists())) return
    withContext(Dispatchers.IO) {
        // A blank version means the server has no picture, so the local copy is removed.
        if (version.isBlank()) {
            store.avatarFile.delete()
        } else {
            val c = teamRequest("/api/team/avatar", CookieManager.getInstance().getCookie(TEAM_URL) ?: "")
            try {
                // Any status other than 200 throws before anything is written. The stored version
                // then stays old, and the next refresh tries again.
                require(c.responseCode == 200)
                val bytes = c.inputStream.use { it.readBytes() }
                // 1048576 bytes is 1 MiB. Larger downloads are read into memory but are never
                // written to the file.
                require(bytes.size <= 1048576)
                store.avatarFile.writeBytes(bytes)
            } finally {
                c.disconnect()
            }
        }
    }
    // The new version is recorded only after the file was written or deleted. A failed download
    // therefore keeps the old version, and the early return above cannot skip the retry.
    store.avatarChanged(version)
}

@Composable
fun ProfileAvatar(store: StudioStore, large: Boolean = false, onClick: () -> Unit) {
    // Keyed on avatarVersion, so the file is decoded again on IO whenever the version changes.
    // Until decoding finishes, or if the file is missing or cannot be decoded, the value is null
    // and the icon is shown.
    val bitmap by produceState<Bitmap?>(null, store.avatarVersion) {
        value = withContext(Dispatchers.IO) {
            store.avatarFile.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }
        }
    }
    val size = if (large) 128.dp else 60.dp
    // Backgrounds with luminance below 0.3 count as dark and get the lighter ring colours. The
    // ring is green while connected and red otherwise.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.3f
    val ring = Color(
        if (store.teamConnected) (if (dark) 0xFF79D99B else 0xFF237C46)
        else (if (dark) 0xFFFF8C94 else 0xFFB83446)
    )
    // The button is 12dp larger than the avatar box, which leaves room for the glow drawn outside
    // the ring.
    IconButton(onClick, Modifier.size(size + 12.dp)) {
        Box(
            Modifier.size(size)
                .drawBehind {
                    // Soft glow around the ring in dark themes.
                    if (dark) {
                        // Draws five strokes for i from 1 to 5, each i dp beyond the box's
                        // half-size. The widths shrink from 7dp to 3dp. At alpha 0.035 each, the
                        // overlapping strokes fade outward: a 60dp avatar gets strokes at radii of
                        // 31dp to 35dp.
                        for (i in 1 until 6) {
                            drawCircle(
                                ring.copy(alpha = 0.035f),
                                radius = this.size.minDimension / 2 + i.dp.toPx(),
                                style = Stroke((8 - i).dp.toPx())
                            )
                        }
                    }
                }
                .border(4.dp, ring, CircleShape)
                .padding(7.dp),
            contentAlignment = Alignment.Center
        ) {
            // A local copy is needed because a delegated property cannot be smart-cast.
            val current = bitmap
            if (current != null) {
                Image(
                    current.asImageBitmap(), "Mein Profil",
                    Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop
                )
            } else {
                Icon(Icons.Rounded.AccountCircle, "Mein Profil", Modifier.fillMaxSize(), tint = ring)
            }
        }
    }
}

@Composable
fun CueDialog(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Turning off the platform width lets the 0.92 fraction below measure against the whole
    // window.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        GlassWindow()
        Surface(
            Modifier.fillMaxWidth(0.92f).heightIn(max = 560.dp),
            shape = RoundedCornerShape(28.dp),
            color = Panel.copy(alpha = 0.97f),
            contentColor = MaterialTheme.colorScheme.onSurface
        ) {
            // The column scrolls, so content taller than the 560dp cap stays reachable.
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content
            )
        }
    }
}

@Composable
fun ProfileDialog(store: StudioStore, close: () -> Unit, login: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Name, theme and colour are local drafts seeded from the store. They reach the store only
    // through the save button.
    var name by remember { mutableStateOf(store.creatorName) }
    var theme by remember { mutableStateOf(store.themeMode) }
    var color by remember { mutableStateOf(store.folderColor) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Runs once when the dialog enters composition, and only for a known team user. A successful
    // refresh overwrites the drafts, including any edits typed before it finished.
    LaunchedEffect(Unit) {
        if (store.teamUserId.isNotBlank()) {
            try {
                refreshProfile(store)
                name = store.creatorName
                theme = store.themeMode
                color = store.folderColor
            } catch (e: Exception) {
                // The store keeps its last values. refreshProfile has already marked the team as
                // disconnected.
                message = "Offline: zuletzt gespeichertes Profil."
            }
        }
    }
    var editing by remember { mutableStateOf<Bitmap?>(null) }
    var placement by remember { mutableStateOf(AvatarPlacement()) }
    // A cancelled picker gives a null uri and nothing happens. Otherwise the image is decoded on
    // IO, and a stream or bitmap that cannot be opened leaves editing null with a message.
    val image = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                busy = true
                try {
                    editing = withContext(Dispatchers.IO) {
                        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    }
                    // The placement is reset so the previous crop is not applied to the new
                    // picture.
                    placement = AvatarPlacement()
                    if (editing == null) message = "Bild konnte nicht geladen werden."
                } catch (e: Exception) {
                    message = "Bild konnte nicht geladen werden."
                } finally {
                    busy = false
                }
            }
        }
    }
    val currentImage = editing
    // While a bitmap is being edited, the editor replaces the whole dialog. The return skips
    // CueDialog.
    if (currentImage != null) {
        AvatarEditor(currentImage, placement, { editing = null }) { bytes, _, _ ->
            // Team members get the version from the server, local profiles a fresh random one.
            val version = if (store.teamUserId.isNotBlank()) {
                // Uploads the bytes as JPEG, following profileRequest's path rule. A reply without
                // avatarVersion makes getString throw, and then nothing below runs.
                profileRequest("/api/team/avatar", "PUT", bytes).getString("avatarVersion")
            } else {
                UUID.randomUUID().toString()
            }
            // The bytes are also kept locally, so the avatar shows without a download.
            // avatarChanged makes ProfileAvatar decode again, and it makes the next refresh treat
            // this version as already present.
            withContext(Dispatchers.IO) { store.avatarFile.writeBytes(bytes) }
            store.avatarChanged(version)
            message = "Profilbild gespeichert."
        }
        return
    }
    // Outside taps and back presses are ignored while an action runs.
    CueDialog({ if (!busy) close() }) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Mein Profil", style = MaterialTheme.typography.titleLarge)
            IconButton(close, enabled = !busy) { Icon(Icons.Rounded.Close, "Schließen") }
        }
        ProfileAvatar(store, true, { if (!busy) image.launch("image/*") })
        Text(
            if (store.teamConnected) "Mit deinem Team verbunden" else "Nicht mit deinem Team verbunden · lokal nutzbar",
            color = if (store.teamConnected) Lime
            else Color(if (MaterialTheme.colorScheme.background.luminance() < 0.3f) 0xFFFF8C94 else 0xFFB83446)
        )
        TextButton({ image.launch("image/*") }, enabled = !busy) { Text("Profilbild wählen") }
        // Reopens the saved avatar file through a file Uri, so editing starts from the already
        // cropped picture. The button is enabled only when that file exists.
        TextButton({
            scope.launch {
                busy = true
                try {
                    editing = withContext(Dispatchers.IO) {
                        context.contentResolver.openInputStream(Uri.fromFile(store.avatarFile))
                            ?.use { BitmapFactory.decodeStream(it) }
                    }
                    placement = AvatarPlacement()
                    if (editing == null) message = "Bild konnte nicht geladen werden."
                } catch (e: Exception) {
                    message = "Bild konnte nicht geladen werden."
                } finally {
                    busy = false
                }
            }
        }, enabled = !busy && store.avatarFile.exists()) { Text("Profilbild bearbeiten") }
        OutlinedTextField(
            name, { name = it.take(100) }, Modifier.fillMaxWidth(),
            label = { Text("Name") }, singleLine = true, shape = RoundedCornerShape(28.dp)
        )
        CreatorColorPicker(color) { color = it }
        Text("Erscheinungsbild")
        Row {
            // The chip labels are stored as the theme value itself. "System" matches the default
            // used in refreshProfileData.
            listOf("System", "Hell", "Dunkel").forEach { mode ->
                FilterChip(theme == mode, { theme = mode }, { Text(mode) })
            }
        }
        if (message.isNotBlank()) Text(message, color = Muted)
        // The old message is cleared first. If the team PUT throws, the server's error text is
        // shown, nothing is saved locally and the dialog stays open. Without a team connection,
        // only the local profile changes. Blank names cannot be saved, and the saved name is
        // trimmed.
        CueButton({
            scope.launch {
                busy = true
                message = ""
                try {
                    // Connected members send the profile to the team first, with the keys
                    // refreshProfileData reads back.
                    if (store.teamConnected) profileRequest("/api/team/profile", "PUT", JSONObject().put("name", name.trim()).put("theme", theme).put("folderColor", color).toString().toByteArray())
                    store.localProfile(name.trim(), theme, color)
                    close()
                } catch (e: Exception) {
                    message = e.message ?: "Speichern fehlgeschlagen."
                } finally {
                    busy = false
                }
            }
        }, Modifier.fillMaxWidth(), enabled = !busy && name.isNotBlank()) {
            Text(if (busy) "Wird gespeichert …" else "Speichern")
        }
        CueButton(login, Modifier.fillMaxWidth(), enabled = !busy) { Text("Mit Team verbinden") }
    }
}

/**
 * Local deletion is always offered. Team deletion is offered only for team items whose allowTeam
 * flag is set, and remoteDone runs only after the server accepted it. By default remoteDone is the
 * same callback as local.
 */
@Composable
fun RemoveDialog(
    item: Removal, store: StudioStore, close: () -> Unit, local: () -> Unit, remoteDone: () -> Unit = local
) {
    val scope = rememberCoroutineScope()
    var unplanned by remember { mutableStateOf<JSONArray?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    CueDialog({ if (!busy) close() }) {
        Text("„${item.title}“ löschen?", style = MaterialTheme.typography.titleLarge)
        Text(
            when (item.kind) {
                "media-folder" -> "Der allgemeine Ordner mit allen Bildern und Musik wird gelöscht. Andere Projekte und Ordner bleiben erhalten."
                "script" -> "Das Skript mit seinen Aufnahmen und direkt zugeordneten Bildern und Musik wird gelöscht. Bilder für das gesamte Projekt bleiben erhalten. Galerie-Exporte bleiben auf dem Handy."
                "project" -> "Das Projekt mit allen Skripten, zugehörigen Aufnahmen, Bildern und Musik wird gelöscht. Allgemeine Medienordner bleiben erhalten. Galerie-Exporte bleiben auf dem Handy."
                "take-folder" -> "Alle Aufnahmen in diesem Ordner werden auf diesem Handy gelöscht. Hochgeladene Team-Videos und Galerie-Kopien bleiben erhalten."
                "take" -> "Die Aufnahme wird auf diesem Handy gelöscht. Bereits hochgeladene Team-Videos und in der Galerie gespeicherte Kopien bleiben erhalten."
                else -> "Das Medium wird entfernt. Bearbeitungen, die es noch verwenden, benötigen danach einen Ersatz."
            },
            color = Muted
        )
        // local() runs synchronously, and the dialog closes right after it without waiting for any
        // result.
        CueButton({ local(); close() }, Modifier.fillMaxWidth(), enabled = !busy) {
            Text(if (item.team) "Auf diesem Handy löschen" else "Löschen")
        }
        if (item.team && item.allowTeam) {
            TextButton({
                scope.launch {
                    busy = true
                    error = ""
                    try {
                        // The team server deletes the item first (its id without "team-"); its
                        // library then lists it as deleted for every phone.
                        profileRequest("/api/library/delete", "POST", JSONObject().put("kind", item.kind).put("id", item.id.removePrefix("team-")).toString().toByteArray())
                        // Reached only after the server answered with 2xx. On failure the dialog
                        // stays open and shows the server's error text.
                        remoteDone()
                        close()
                    } catch (e: Exception) {
                        error = e.message ?: "Löschen fehlgeschlagen."
                    } finally {
                        busy = false
                    }
                }
            }, enabled = !busy) {
                Text(if (unplanned == null) "Im Team löschen" else "Trotzdem im Team löschen")
            }
        }
        if (item.team && !item.allowTeam) {
            Text("Im Team kann dies nur eine berechtigte Person löschen.", color = Muted)
        }
        if (error.isNotBlank()) Text(error, color = Coral)
        TextButton(close, enabled = !busy) { Text("Abbrechen") }
    }
}

/**
 * Inactive items get the plain Modifier, so no transition is created for them. Active items rock
 * between −4 and 4 degrees, taking 180ms each way and reversing indefinitely.
 */
@Composable
fun editWiggle(active: Boolean): Modifier {
    if (!active) return Modifier
    val t = rememberInfiniteTransition("Bearbeiten")
    val a by t.animateFloat(-4f, 4f, infiniteRepeatable(tween(180), RepeatMode.Reverse), "Wackeln")
    return Modifier.graphicsLayer { rotationZ = a }
}
