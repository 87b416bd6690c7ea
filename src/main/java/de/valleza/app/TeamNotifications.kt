/*
 * Shows a bell button with an unread badge and, when tapped, a dialog listing the creator-channel
 * notifications that the server returns as JSON pages. The composable keeps the list, the unread
 * and total counts, a busy flag and the error text in remembered state holders, and passes these
 * holders to top-level helpers. teamNotificationsRefresh fetches a page and overwrites the counts.
 * teamNotificationsMark posts a read or archive action and then reloads the first page. A polling
 * effect, the bell tap and the dialog buttons all end in these helpers, and avatars load
 * separately over HTTP on the IO dispatcher.
 */
package de.valleza.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.CookieManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Done
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Hosts both the badge button and the dialog, so the badge count and the dialog list always come
 * from the same state holders.
 */
@Composable
internal fun TeamNotifications(store: StudioStore, onProject: (String) -> Unit) {
    // While this is true, the polling loop skips its fetch, so refreshes come only from user
    // actions.
    val open = remember { mutableStateOf(false) }
    // Requests are launched in this scope, so they are cancelled when TeamNotifications leaves the
    // composition, not when the dialog closes.
    val scope = rememberCoroutineScope()
    // The list is keyed on teamUserId, so switching user starts from an empty list, while the
    // error text survives the switch.
    val items = remember(store.teamUserId) { mutableStateOf<List<JSONObject>>(emptyList()) }; val error = remember { mutableStateOf(""); }
    // unread feeds the badge, and total decides whether archive-all and the load-more row appear;
    // both are replaced on every successful refresh.
    val unread = remember { mutableIntStateOf(0) }; val total = remember { mutableIntStateOf(0) }
    // True while a mark request or a busy reload runs; it disables the dialog buttons, makes
    // teamNotificationsMark return early and stops the poll from fetching.
    val busy = remember { mutableStateOf(false) }
    // The poll loop reads this lifecycle each round and fetches only when the state is at least
    // STARTED.
    val owner = LocalLifecycleOwner.current
    // Poll every 30 seconds while the dialog is closed and the app is in the foreground.
    LaunchedEffect(store.teamConnected, store.teamUserId, store.dataRefreshVersion) { if (!store.teamConnected) { items.value = emptyList(); unread.intValue = 0; total.intValue = 0; return@LaunchedEffect }; while (true) { if (!busy.value && !open.value && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) teamNotificationsRefresh(items, unread, total, error); delay(30_000) } }
    // Opening the dialog also triggers an immediate refresh, which ignores busy, so it can run
    // alongside a pending mark request.
    IconButton({ open.value = true; if (store.teamConnected) scope.launch { teamNotificationsRefresh(items, unread, total, error) } }, Modifier.size(48.dp)) { BadgedBox(badge = { if (unread.intValue > 0) Badge { Text(unread.intValue.toString()) } }) { Icon(Icons.Rounded.Notifications, "Nachrichten") } }
    // Dismissing sets open back to false, which lets the next poll round fetch again.
    if (open.value) CueDialog({ open.value = false }) {
        // Archive-all passes no ids, so teamNotificationsMark sends "all": true instead of an id
        // list.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("Deine Nachrichten", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge); if (total.intValue > 0) IconButton({ teamNotificationsMark(scope, busy, items, unread, total, error, "archive") }, enabled = !busy.value) { Icon(Icons.Rounded.Archive, "Alle archivieren") }; IconButton({ open.value = false }) { Icon(Icons.Rounded.Close, "Schließen") } }
        // When disconnected, the effect has already emptied the list, so only this hint shows and
        // no list is built.
        if (!store.teamConnected) Text("Verbinde dich mit deinem Team, um Rückmeldungen zu erhalten.")
        else if (items.value.isEmpty()) Text("Du bist auf dem neuesten Stand.")
        if (items.value.isNotEmpty()) LazyColumn(Modifier.fillMaxWidth().height(280.dp)) {
            // Keys come from each note's "id", so every note must carry one, because getString
            // throws when it is missing.
            items(items.value.size, key = { items.value[it].getString("id") }) { index ->
                val note = items.value[index]; val id = note.getString("id")
                // Unread notes get a 12% Lime background, and notes with "read" true or absent are
                // drawn without a tint.
                Row(Modifier.fillMaxWidth().background(if (note.optBoolean("read")) Color.Transparent else Lime.copy(.12f), MaterialTheme.shapes.large).padding(6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The row marks the note read before navigating; the request keeps running in
                    // the remembered scope after the dialog closes. Only a note with a project id
                    // opens one.
                    Column(Modifier.weight(1f)) {
                        // optString returns an empty string when "time" is absent, so the line
                        // then shows nothing.
                        TeamNotificationsItemRow(index, scope, items, store, onProject, busy, unread, total, error, open); Text(note.optString("time"), color = Muted)
                    }
                    // The read button appears only for unread notes, and archive is offered for
                    // every note.
                    if (!note.optBoolean("read")) IconButton({ teamNotificationsMark(scope, busy, items, unread, total, error, "read", listOf(id)) }, enabled = !busy.value) { Icon(Icons.Rounded.Done, "Gelesen") }
                    IconButton({ teamNotificationsMark(scope, busy, items, unread, total, error, "archive", listOf(id)) }, enabled = !busy.value) { Icon(Icons.Rounded.Archive, "Archivieren") }
                }
            }
            // Shown while fewer items are loaded than the server's total, e.g. 20 of 45; once all
            // are loaded the list ends with a reload button. teamNotificationsBusyRefresh holds
            // busy for the load because teamNotificationsRefresh does not touch it.
            if (items.value.size < total.intValue) item { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { OutlinedButton({ scope.launch { teamNotificationsBusyRefresh(busy, items, unread, total, error) } }, enabled = !busy.value) { Text("Weitere laden") } } }
            else item { with(TeamNotificationsActionButton(scope, items, busy, unread, total, error)) { invoke() } }
        }
        // The error stays visible until a later refresh succeeds and clears it.
        if (error.value.isNotBlank()) Text(error.value, color = Coral)
    }
}

/**
 * With more set, the offset is the current list size, e.g. 20 loaded sends offset=20 and appends
 * the page; otherwise the page replaces the list. Missing counts read as 0. Cancellation is
 * rethrown so the poll loop can stop. Any other failure, including a reply that is not a
 * JSONObject, only sets the error and leaves the list unchanged.
 */
internal suspend fun teamNotificationsRefresh(items: MutableState<List<JSONObject>>, unread: MutableIntState, total: MutableIntState, error: MutableState<String>, more: Boolean = false) { try { val result = profileRequest("/api/notifications?channel=creator" + if (more) "&offset=${items.value.size}" else "") as JSONObject; val page = result.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }; items.value = if (more) items.value + page else page; unread.intValue = result.optInt("unread"); total.intValue = result.optInt("total"); error.value = "" } catch (error: CancellationException) { throw error } catch (exception: Exception) { error.value = exception.localizedMessage ?: "" } }

/**
 * The body is UTF-8 JSON with "action" plus either "ids" or "all". After the POST succeeds, the
 * refresh replaces the list with the first page, so any extra pages loaded earlier are dropped.
 */
internal fun teamNotificationsMark(scope: CoroutineScope, busy: MutableState<Boolean>, items: MutableState<List<JSONObject>>, unread: MutableIntState, total: MutableIntState, error: MutableState<String>, action: String, ids: List<String>? = null) {
    // A tap while another request runs is ignored, not queued.
    if (busy.value) return
    // finally clears busy after success, failure or cancellation, so the buttons cannot stay
    // disabled.
    scope.launch { busy.value = true; try { profileRequest("/api/notifications?channel=creator", "POST", JSONObject().put("action", action).apply { if (ids == null) put("all", true) else put("ids", JSONArray(ids)) }.toString().toByteArray(Charsets.UTF_8)); teamNotificationsRefresh(items, unread, total, error) } catch (problem: CancellationException) { throw problem } catch (problem: Exception) { error.value = problem.localizedMessage ?: "" } finally { busy.value = false } }
}

/**
 * Reloads the first page while holding busy, so the buttons stay disabled until it is done.
 */
internal suspend fun reloadTeamNotifications(busy: MutableState<Boolean>, items: MutableState<List<JSONObject>>, unread: MutableIntState, total: MutableIntState, error: MutableState<String>) { busy.value = true; try { teamNotificationsRefresh(items, unread, total, error) } finally { busy.value = false } }

/**
 * Opens the note's project on the projects tab. The server sends raw ids, team projects are stored
 * as "team-<id>"; a note without a project opens nothing.
 */
internal fun teamNotificationsOpen(store: StudioStore, onProject: (String) -> Unit, item: JSONObject) { val project = item.optString("projectId").ifBlank { return }; onProject(store.projects.firstOrNull { it.id == project }?.id ?: "team-$project") }

// The avatar of a team member (GET /api/team/avatar?userId=); null when it can't be loaded.
internal fun loadAvatarBitmap(userId: String): Bitmap? = runCatching { val c = teamRequest("/api/team/avatar?userId=" + URLEncoder.encode(userId, "UTF-8"), CookieManager.getInstance().getCookie(TEAM_URL).orEmpty()); try { if (c.responseCode == 200) c.inputStream.use { BitmapFactory.decodeStream(it) } else null } finally { c.disconnect() } }.getOrNull()

/**
 * Shows a member's avatar and falls back to a Lime account icon while the image is missing or
 * failed.
 */
@Composable
internal fun NotificationAvatar(id: String, version: String, name: String) {
    // The load restarts whenever id or version changes. A blank version skips the request, so the
    // icon stays, and loadAvatarBitmap runs on the IO dispatcher.
    val bitmap by produceState<Bitmap?>(null, id, version) { if (version.isNotBlank()) value = withContext(Dispatchers.IO) { loadAvatarBitmap(id) } }
    // The bitmap is cropped to a 48dp circle, the same size as the fallback icon, so the layout
    // does not shift when it loads.
    bitmap?.let { Image(it.asImageBitmap(), name, Modifier.size(48.dp).clip(CircleShape), contentScale = ContentScale.Crop) } ?: Icon(Icons.Rounded.AccountCircle, name, Modifier.size(48.dp), tint = Lime)
}
