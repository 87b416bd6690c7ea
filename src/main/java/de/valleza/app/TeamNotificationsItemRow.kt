/*
 * Draws one row of the team notification list from the JSON item at the given index, showing an
 * avatar, the actor name, a title, a message and a "Neu" marker for unread items. Tapping the row
 * passes that item's id to teamNotificationsMark as a "read" mark, together with the shared busy,
 * list, counter and error states. It then closes the panel and launches teamNotificationsOpen in
 * the given scope.
 */
package de.valleza.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun LazyItemScope.TeamNotificationsItemRow(index: Int, scope: CoroutineScope, items: MutableState<List<JSONObject>>, store: StudioStore, onProject: (String) -> Unit, busy: MutableState<Boolean>, unread: MutableIntState, total: MutableIntState, error: MutableState<String>, open: MutableState<Boolean>) {
    // The list is indexed directly, so index must lie within items.value, and an out-of-range
    // index throws.
    val item = items.value[index]
    // Marks the notification as read, closes the panel and opens the related project
    val onClick = remember(scope, items, item, store, onProject) {
      {
        // The item must carry an id, since getString throws when the key is missing.
        teamNotificationsMark(
          scope,
          busy,
          items,
          unread,
          total,
          error,
          "read",
          listOf(item.getString("id")),
        )
        open.value = false
        // Opening runs in its own coroutine, so the click handler returns without waiting for it.
        scope.launch { teamNotificationsOpen(store, onProject, item) }
        Unit
      }
    }
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      NotificationAvatar(item.optString("actorId"), item.optString("avatarVersion"), item.optString("actorName"))
      Spacer(Modifier.width(12.dp))
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(item.optString("actorName"), color = Lime)
        // Falls back to a fixed German title when the item has no title.
        Text(item.optString("title", "Neue Rückmeldung"), style = MaterialTheme.typography.titleSmall)
        // Uses the body field when message is missing.
        Text(item.optString("message", item.optString("body")))
        // A missing read field reads as false, so such items show as new.
        if (!item.optBoolean("read")) Text("Neu", color = BrandPurple)
      }
    }
    HorizontalDivider()
}
