/*
 * Connects the app to a shared team service. Helper functions build cookie-authenticated requests
 * to the team host, fetch the library JSON under a size cap and post status changes. A composable
 * screen lets the user sign in through an embedded WebView and then syncs status, scripts,
 * creators, projects and media into the store and the local media library. The cookie for these
 * requests is read from the WebView's CookieManager, so a sign-in inside the WebView is what makes
 * later requests authenticated. After a sync, the screen drills down from creators to projects to
 * individual assets, loading each asset's media per tile.
 */
package de.valleza.app

import android.app.Application
import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * This is a getter, so the system property is read on every access and a changed property applies
 * to the next request.
 */
val TEAM_URL: String get() = System.getProperty("valleza.teamUrl") ?: "https://shared-scripts.example"
/**
 * Only builds the connection; the network call happens when the caller reads responseCode or a
 * stream. Redirects are not followed, so a 3xx comes back as a non-200 code. The connect timeout
 * is 15 s and the read timeout is 30 s.
 */
fun teamRequest(path: String, cookie: String): HttpURLConnection {
    // Only API paths on the team host, no path traversal
    require(path.startsWith("/api/") && !path.contains(".."))
    return (URL(TEAM_URL + path).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false; connectTimeout = 15000; readTimeout = 30000; setRequestProperty("Cookie", cookie); setRequestProperty("Accept", "application/json") }
}

/**
 * Runs on the IO dispatcher. Any status other than 200 throws with a German sign-in message, and
 * this includes redirects, because they are not followed. The connection is disconnected in
 * finally whether reading or parsing succeeded or failed.
 */
suspend fun teamLibrary(cookie: String): JSONObject = withContext(Dispatchers.IO) {
    val conn = teamRequest("/api/library", cookie)
    try {
        require(conn.responseCode == 200) { "Anmeldung erforderlich oder Team noch nicht freigegeben." }
        // Read with a size limit so an oversized response cannot exhaust memory
        val raw = conn.inputStream.bufferedReader().use { reader ->
            val buffer = CharArray(8192)
            val builder = StringBuilder()
            while (true) {
                val read = reader.read(buffer)
                if (read < 0) break
                // The check runs before each append, so the builder never grows past 10,000,000
                // chars. For example, 9,995,000 chars plus a read of 8192 gives 10,003,192, which
                // throws. The limit counts chars, not bytes.
                require(builder.length + read <= 10_000_000) { "Bibliothek zu groß" }
                builder.append(buffer, 0, read)
            }
            builder.toString()
        }
        // A body that is not a JSON object throws JSONException to the caller.
        JSONObject(raw)
    } finally { conn.disconnect() }
}
/**
 * A change of enabled cancels the running loop and starts a new one, and a false value just ends
 * the effect. The lifecycle state is polled once per minute, so a sync after returning to the
 * foreground can wait up to 60 s.
 */
@Composable fun AutoTeamSync(store: StudioStore, enabled: Boolean) {
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        while (true) {
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                // The cookie is read on IO. A blank or missing cookie skips the refresh without
                // marking the connection down.
                val signedIn = withContext(Dispatchers.IO) { !CookieManager.getInstance().getCookie(TEAM_URL).isNullOrBlank() }
                // CancellationException is rethrown so that leaving composition stops the loop.
                // Any other failure marks the team connection as false.
                if (signedIn) try { refreshTeamData(store) } catch (e: CancellationException) { throw e } catch (_: Exception) { store.updateTeamConnection(false) }
            }
            delay(60_000)
        }
    }
}
/**
 * Takes three round trips: a library fetch to find the row, a POST of the changed row, and a
 * second fetch that feeds syncTeam. The store therefore gets the server's rows, not the locally
 * edited object.
 */
suspend fun markTeamRecorded(store: StudioStore, script: Script, cookie: String) {
    // Only local ids with the "team-" prefix are accepted.
    require(script.id.startsWith("team-")) { "Kein Team-Skript" }
    val scripts = teamLibrary(cookie).getJSONArray("scripts")
    // The local id without its prefix is matched against the server id, so "team-42" matches row
    // "42". getString throws if a row has no id, and error() throws IllegalStateException when
    // nothing matches.
    val row = (0 until scripts.length()).map { scripts.getJSONObject(it) }.firstOrNull { it.getString("id") == script.id.removePrefix("team-") } ?: error("Skript nicht gefunden")
    row.put("status", "Aufgenommen")
    withContext(Dispatchers.IO) {
        val conn = teamRequest("/api/library", cookie)
        try {
            // doOutput must be set before outputStream is used. An Origin header naming the team
            // host is sent along with the JSON content type.
            conn.requestMethod = "POST"; conn.doOutput = true; conn.setRequestProperty("Origin", TEAM_URL); conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(row.toString().toByteArray()) }
            require(conn.responseCode == 200) { "Status konnte nicht geändert werden. Bitte im Team-Bereich erneut laden." }
        } finally { conn.disconnect() }
    }
    store.syncTeam(teamLibrary(cookie).getJSONArray("scripts"))
}
@SuppressLint("SetJavaScriptEnabled")
@Composable fun TeamScreen(store: StudioStore, connectionOnly: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // web switches between the sign-in WebView and the gallery. webView keeps the created view so
    // the toolbar button can reload it.
    var web by remember { mutableStateOf(false) }
    val webView = remember { mutableStateOf<WebView?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("Melde dich an, um gemeinsame Skripte und Medien zu laden.") }
    var membership by remember { mutableStateOf("anonymous") }
    var assets by remember { mutableStateOf(listOf<JSONObject>()) }
    val library = remember { MediaLibrary(context) }
    // The MutableState object itself is kept so it can be handed to CreatorSelectAction. creator
    // and project drive the drill-down: both null shows creators, only creator set shows projects,
    // and both set show assets.
    val creatorState = remember { mutableStateOf<String?>(null) }; var creator by creatorState
    var project by remember { mutableStateOf<String?>(null) }
    // Returns at once while a sync is busy. A blank cookie marks the connection false and shows a
    // message without any network call.
    fun sync() {
        if (busy) return
        val cookie = CookieManager.getInstance().getCookie(TEAM_URL).orEmpty()
        if (cookie.isBlank()) { store.updateTeamConnection(false); message = "Bitte zuerst anmelden."; return }
        scope.launch {
            busy = true
            try {
                // The status response is parsed as JSON. A read or parse failure lands in the
                // catch below and sets the error message.
                val status = withContext(Dispatchers.IO) { val conn = teamRequest("/api/status", cookie); try { JSONObject(conn.inputStream.bufferedReader().use { it.readText() }) } finally { conn.disconnect() } }
                membership = status.optString("status")
                store.applyTeamStatus(status)
                // When managerOnly is set, the sync stops after applying the status: nothing else
                // is synced and the message stays unchanged.
                if (store.managerOnly) return@launch
                // Only "approved" continues. Any other state marks the connection false, picks a
                // message for pending, rejected or anything else, and clears the asset grid.
                // Creator drafts are flushed before the library is fetched.
                if (membership == "approved") flushCreatorDrafts(store) else { store.updateTeamConnection(false); message = if (membership == "pending") "Deine Anfrage wartet auf Freigabe." else if (membership == "rejected") "Deine Anfrage wurde nicht freigegeben." else "Melde dich an und beantrage den Team-Beitritt."; assets = emptyList(); return@launch }
                val json = withContext(Dispatchers.IO) { teamLibrary(cookie) }
                // A missing "deleted" array is treated as empty, both here and for the media
                // library below.
                store.applyDeleted(json.optJSONArray("deleted") ?: JSONArray())
                // The profile refresh is optional; its failure must not abort the sync
                try { refreshProfile(store) } catch (_: Exception) { }
                CreatorDirectory.update(store.getApplication<Application>(), json.optJSONArray("creators"))
                store.syncAccess(json); store.syncProjects(json.optJSONArray("projects") ?: JSONArray())
                library.saveTeamIndex(json)
                library.applyDeleted(json.optJSONArray("deleted") ?: JSONArray())
                // syncTeam's return value is the script count shown in the final message.
                val imported = store.syncTeam(json.getJSONArray("scripts"))
                val array = json.getJSONArray("assets")
                assets = List(array.length()) { array.getJSONObject(it) }
                var failed = 0
                // Assets the library reports as hidden under "team-" plus their id are skipped.
                // Each failed download is counted instead of aborting the loop.
                assets.filterNot { library.isHidden("team-${it.getString("id")}") }.forEach { try { downloadTeamAsset(library, it) } catch (_: Exception) { failed++ } }
                library.reload()
                // The media count is assets.size minus failures, and assets.size includes hidden
                // entries. For example, 10 assets with 2 failures reports 8 and adds a retry hint.
                message = "$imported Skripte aktualisiert · ${assets.size - failed} Medien in deiner Galerie." + if (failed > 0) " $failed Medien konnten nicht geladen werden. Öffne den Ordner zum Wiederholen." else ""
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                store.updateTeamConnection(false)
                message = e.localizedMessage ?: "Synchronisierung fehlgeschlagen"
            } finally { busy = false }
        }
    }
    // The first sync runs immediately, and later ones every 60 s. Periodic syncs are skipped while
    // the WebView is open.
    LaunchedEffect(Unit) { sync(); while (true) { delay(60_000); if (!web) sync() } }
    // Only intercepts back while the WebView is open, and then returns to the gallery.
    BackHandler(web) { web = false }
    // The WebView reference is dropped and the view destroyed on dispose so the screen state does not keep it alive.
    DisposableEffect(Unit) { WebViewDisposable(webView) }
    if (web) {
        Column(Modifier.fillMaxSize()) {
            // Leaving the WebView through this button also starts a sync, so a fresh sign-in is
            // picked up at once.
            Row(Modifier.padding(8.dp), Arrangement.spacedBy(8.dp)) { TextButton({ web = false; sync() }) { Text("Aktualisieren") }; TextButton({ webView.value?.loadUrl(TEAM_URL) }) { Text("Team öffnen") } }
            // The factory runs once per AndroidView instance. It stores the view in webView and
            // opens the join page. File and content access are off and mixed content is never
            // allowed. The plain WebViewClient keeps link navigation inside this view.
            AndroidView(modifier = Modifier.weight(1f), factory = { ctx -> WebView(ctx).apply { settings.javaScriptEnabled = true; settings.domStorageEnabled = true; settings.allowFileAccess = false; settings.allowContentAccess = false; settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; CookieManager.getInstance().setAcceptCookie(true); webViewClient = object : WebViewClient() {}; webView.value = this; loadUrl("$TEAM_URL/join") } })
        }
        // Returns early so the gallery and the loading overlay are not composed while the WebView
        // is shown.
        return
    }
    Box(Modifier.fillMaxSize()) {
    LazyColumn(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { Text("Gemeinsames Skriptbuch", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold) }
        item { ElevatedCard(Modifier.fillMaxWidth().cueGlass(), shape = MaterialTheme.shapes.large) { Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Text("Verbindung", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold); Text(message, color = MaterialTheme.colorScheme.primary); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Button({ web = true }) { Text("Anmelden") }; TextButton({ sync() }, enabled = !busy) { Text("Aktualisieren") } } } } }
        if (!connectionOnly && membership == "approved") item { ElevatedCard(Modifier.fillMaxWidth().cueGlass(), shape = MaterialTheme.shapes.large) { Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("Bei CUE angemeldet", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold); Text("Du kannst im Team entwickeln und deine eigenen Skripte hochladen.", color = MaterialTheme.colorScheme.onSurfaceVariant) } } }
        if (membership == "approved") item { ElevatedCard(Modifier.fillMaxWidth().cueGlass(), shape = MaterialTheme.shapes.large) { Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(if (creator == null) "Zuerst Creator auswählen" else if (project == null) "Projekt auswählen" else "Aufnahmen filtern", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold); Text("Videos und Bilder werden automatisch in der Galerie unter creator/projekt gespeichert.", color = MaterialTheme.colorScheme.onSurfaceVariant); if (creator != null) TextButton({ if (project != null) project = null else creator = null }) { Text("Zurück") } } } }
        if (connectionOnly) item { Text("Melde dich bei CUE an, um dein Leaderboard zu verbinden. Der Team-Dienst wird dafür nicht geöffnet.", textAlign = TextAlign.Center) }
        else when {
        // Assets are grouped by creatorId, with a missing id grouped under an empty-string key,
        // three tiles per row. The tile label is the first non-blank creatorName in the group, or
        // else the id.
        creator == null -> items(assets.groupBy { it.optString("creatorId") }.entries.toList().chunked(3)) { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                row.forEach { entry ->
                    val name = entry.value.firstNotNullOfOrNull { it.optString("creatorName").ifBlank { null } } ?: entry.key
                    Card(Modifier.weight(1f).aspectRatio(1f).clickable(onClick = CreatorSelectAction(entry, creatorState)).cueGlass(), shape = MaterialTheme.shapes.large) {
                        Box(Modifier.fillMaxSize().padding(18.dp), contentAlignment = Alignment.Center) {
                            Text("⟨   $name   ⟩", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, maxLines = 2)
                        }
                    }
                }
                // Pads a short last row so tiles keep a third of the width. For example, 4
                // creators make rows of 3 and 1, and the second row gets 2 spacers.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f).aspectRatio(1f)) }
            }
        }
        // Same grid as for creators, but limited to the chosen creator and grouped by projectId. A
        // tap stores the group key as project.
        project == null -> items(assets.filter { it.optString("creatorId") == creator }.groupBy { it.optString("projectId") }.entries.toList().chunked(3)) { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                row.forEach { entry ->
                    val projectName = entry.value.firstNotNullOfOrNull { it.optString("projectName").ifBlank { null } } ?: entry.key
                    Card(Modifier.weight(1f).aspectRatio(1f).clickable { project = entry.key }.cueGlass(), shape = MaterialTheme.shapes.large) {
                        Box(Modifier.fillMaxSize().padding(18.dp), contentAlignment = Alignment.Center) {
                            Text("◆   $projectName   ◆", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge, maxLines = 2)
                        }
                    }
                }
                repeat(3 - row.size) { Spacer(Modifier.weight(1f).aspectRatio(1f)) }
            }
        }
        else -> items(assets.filter { it.optString("creatorId") == creator && it.optString("projectId") == project }.chunked(2)) { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                row.forEach { json ->
                    val assetState = remember(json) { mutableStateOf<StudioAsset?>(library.assets.firstOrNull { it.id == "team-${json.getString("id")}" }) }; val asset by assetState
                    val errorState = remember(json) { mutableStateOf<String?>(null) }; val error by errorState
                    suspend fun load() = loadAsset(library, json, assetState, errorState)
                    // Fetch missing media once no team sync is running
                    LaunchedEffect(json, busy) { if (asset == null && !busy) load() }
                    Card(Modifier.weight(1f), shape = MaterialTheme.shapes.large) {
                        val current = asset
                        Box(Modifier.aspectRatio(9f / 16f).background(if (current != null) Color.Black else Color.DarkGray), Alignment.Center) {
                            when {
                                current != null -> Text("▶", color = Color.White)
                                // An error turns into a retry button, which is disabled while a
                                // sync runs.
                                error != null -> TextButton({ scope.launch { load() } }, enabled = !busy) { Text(error ?: "", color = Color.White) }
                                else -> Text("Lädt…", color = Color.White)
                            }
                        }
                        // Duration is shown only when present and not null, truncated to whole
                        // seconds, so 12.8 shows as "12s". A blank source shows "Video".
                        Column(Modifier.padding(10.dp)) { Text(json.getString("title"), maxLines = 2, style = MaterialTheme.typography.bodySmall, color = Color.White); Text((json.optString("source").ifBlank { "Video" }) + if (json.has("durationSeconds") && !json.isNull("durationSeconds")) " · ${json.optDouble("durationSeconds").toInt()}s" else "", color = Color(0x99FFFFFF), style = MaterialTheme.typography.labelSmall) }
                    }
                }
                // An odd asset count leaves one spacer so the last card stays half width.
                repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        }
    }
    // Drawn after the list inside the Box, so the overlay sits on top of the list while busy.
    if (busy) CueLoading("Team wird aktualisiert")
    }
}
