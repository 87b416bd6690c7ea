/*
 * Shows a single-line "Neu laden" text button as a lazy list item that reloads team notifications
 * in the given coroutine scope. The reload receives the shared state holders for items, busy flag,
 * unread and total counts, and error text, and the button is enabled only while busy is false.
 */
package de.valleza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class TeamNotificationsActionButton(
    private val scope: CoroutineScope,
    private val items: MutableState<List<JSONObject>>,
    private val busy: MutableState<Boolean>,
    private val unread: MutableIntState,
    private val total: MutableIntState,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TextButton(
            onClick = remember(scope, items) {
                {
                    // Each click launches its own coroutine, and nothing here cancels an earlier
                    // one.
                    scope.launch {
                        reloadTeamNotifications(
                            busy = busy,
                            items = items,
                            unread = unread,
                            total = total,
                            error = error,
                        )
                    }
                }
            },
            // Disabled while a reload is running
            enabled = !busy.value,
        ) {
            Text(
                text = "Neu laden",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
