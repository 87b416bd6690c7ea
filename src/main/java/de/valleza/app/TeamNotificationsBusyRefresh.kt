/*
 * Runs a team notifications refresh while the busy flag is held true.
 */
package de.valleza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun teamNotificationsBusyRefresh(busy: MutableState<Boolean>, items: MutableState<List<JSONObject>>, unread: MutableIntState, total: MutableIntState, error: MutableState<String>) {
  busy.value = true
  try {
    teamNotificationsRefresh(items, unread, total, error, true)
  } finally {
    busy.value = false
  }
}
