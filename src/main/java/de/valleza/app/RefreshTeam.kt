/*
 * Refreshes a StudioStore from the team server and turns the outcome into a German status message,
 * with a Compose button that starts the refresh with media downloads on. refreshTeamData checks
 * the team cookie, refreshes the profile and stops early for manager-only stores. Otherwise it
 * fetches the team library JSON and passes its sections to the store, the creator directory and a
 * media library index. It can then download each asset that is not hidden, counting failures
 * instead of aborting.
 */
package de.valleza.app

import android.app.Application
import android.webkit.CookieManager
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Shared by every call to refreshTeamData, so a second refresh waits until the running one has
 * finished.
 */
private val teamRefreshLock = Mutex()

/**
 * A missing cookie or an unconnected team makes require throw IllegalArgumentException carrying
 * the shown text; otherwise the returned string summarises the result.
 */
suspend fun refreshTeamData(store: StudioStore, media: Boolean = false): String = teamRefreshLock.withLock {
    val cookie = CookieManager.getInstance().getCookie(TEAM_URL).orEmpty()
    require(cookie.isNotBlank()) { "Bitte zuerst mit deinem Team anmelden. Deine lokalen Inhalte bleiben erhalten." }
    refreshProfile(store)
    // Manager-only stores return right after the profile refresh, skipping the team check and all
    // library syncing.
    if (store.managerOnly) return@withLock "Verwaltung aktualisiert."
    require(store.teamConnected) { "Dein Team-Zugang ist noch nicht verbunden oder freigegeben." }
    // Creator drafts are flushed before the library is fetched.
    flushCreatorDrafts(store)

    val data = teamLibrary(cookie)
    store.setTeamUser(data.optString("userId"))
    // Missing arrays fall back to empty ones, but "scripts" uses getJSONArray, so a response
    // without it throws and ends the refresh.
    store.applyDeleted(data.optJSONArray("deleted") ?: org.json.JSONArray())
    withContext(Dispatchers.IO) { CreatorDirectory.update(store.getApplication<Application>(), data.optJSONArray("creators")) }
    store.syncAccess(data)
    store.syncProjects(data.optJSONArray("projects") ?: org.json.JSONArray())
    store.syncTeam(data.getJSONArray("scripts"))
    // The team index is saved before any download, and this same instance answers the hidden
    // checks below.
    val library = withContext(Dispatchers.IO) { MediaLibrary(store.getApplication<Application>()).also { it.saveTeamIndex(data) } }
    var failed = 0
    if (media) {
        val assets = data.optJSONArray("assets") ?: org.json.JSONArray()
        for (i in 0 until assets.length()) {
            val asset = assets.getJSONObject(i)
            val assetId = asset.getString("id")
            // Skipped assets are not counted as failures.
            if (library.isHidden("team-$assetId") ||
                library.hiddenFolder("project", asset.optString("projectId")) ||
                library.hiddenFolder("script", asset.optString("scriptId")) ||
                library.hiddenFolder("media-folder", asset.optString("mediaFolderId"))
            ) continue
            // Cancellation is rethrown so the coroutine stops; any other error only increments
            // failed and the loop continues.
            try { downloadTeamAsset(library, asset) }
            catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; failed++ }
        }
    }
    store.dataRefreshed()
    // Failed downloads outrank pending drafts, so with failed = 2 the message names 2 media even
    // if drafts remain.
    when {
        failed > 0 -> "Teamdaten aktualisiert. $failed Medien konnten noch nicht geladen werden."
        store.pendingDraftIds.isNotEmpty() -> "Teamdaten aktualisiert. Einige lokale Änderungen sind noch nicht übertragen."
        else -> "Alles auf dem neuesten Stand."
    }
}

@Composable
fun RefreshTeamButton(store: StudioStore, onMessage: suspend (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // While true, the button is disabled and shows a spinner; finally resets it after success or
    // error.
    var busy by remember { mutableStateOf(false) }
    IconButton(
        onClick = {
            scope.launch {
                busy = true
                // Errors reach onMessage as the exception's localized message, such as the require
                // texts, with a fallback when it is null.
                try { onMessage(refreshTeamData(store, media = true)) }
                catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; onMessage(e.localizedMessage ?: "Aktualisieren fehlgeschlagen. Bitte die Verbindung prüfen.") }
                finally { busy = false }
            }
        },
        enabled = !busy,
        modifier = Modifier.size(48.dp)
    ) {
        if (busy) CircularProgressIndicator(
            Modifier.size(22.dp),
            color = Lime,
            strokeWidth = 2.dp
        ) else Icon(
            Icons.Rounded.Refresh,
            "Teamdaten aktualisieren",
            tint = Lime
        )
    }
}
