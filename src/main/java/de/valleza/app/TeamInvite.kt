/*
 * Shows a floating, pulsing invitation chip that opens the team sign-up flow. It stays hidden if
 * the user dismissed it earlier or if the server reports the session as an approved team member.
 * Both flags are Compose state, so setting either one recomposes the chip away.
 */
package de.valleza.app

import android.content.Context
import android.webkit.CookieManager
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun TeamInvite(open: () -> Unit) {
  val context = LocalContext.current
  val prefs = remember { context.getSharedPreferences("team-invite", Context.MODE_PRIVATE) }
  // The stored value is read only when this is first remembered. After that, the close button
  // updates this state and the preference together, so the chip disappears at once and stays
  // dismissed after a restart.
  var hidden by remember { mutableStateOf(prefs.getBoolean("dismissed", false)) }
  var isTeam by remember { mutableStateOf(false) }
  // Hide the invite once the account is already an approved team member; failures leave it visible.
  LaunchedEffect(Unit) {
    try {
      isTeam = withContext(Dispatchers.IO) {
        // orEmpty turns a missing cookie into an empty string, so the request is still sent.
        val c = teamRequest("/api/team/status", CookieManager.getInstance().getCookie(TEAM_URL).orEmpty())
        // The finally block disconnects even when reading or JSON parsing throws. Any non-200 code
        // or a status other than "approved" gives false.
        try { c.responseCode == 200 && JSONObject(c.inputStream.bufferedReader().use { it.readText() }).optString("status") == "approved" } finally { c.disconnect() }
      }
    } catch (e: Exception) {}
  }
  // The effect is registered before this return, so the status check runs even when the chip
  // starts dismissed. The animations below are created only while it is visible.
  if (hidden || isTeam) return
  val pulse = rememberInfiniteTransition(label = "Team Einladung")
  val glow by pulse.animateColor(Color(0xFF6955AA), Color(0xFF176A75), infiniteRepeatable(tween(2100), RepeatMode.Reverse), label = "Farben")
  // The durations differ (2100 vs 1800 ms), so colour and lift drift out of phase. Lift swings
  // between 0 and 4 pixels upward.
  val lift by pulse.animateFloat(0f, -4f, infiniteRepeatable(tween(1800), RepeatMode.Reverse), label = "Schweben")
  Row(Modifier.graphicsLayer { translationY = lift }.background(MaterialTheme.colorScheme.surface.copy(0.95f), RoundedCornerShape(24.dp)).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
    CueButton(open) { Icon(Icons.Rounded.Groups, null, tint = glow); Spacer(Modifier.width(8.dp)); Text("Anmelden & Team beitreten", style = MaterialTheme.typography.labelMedium) }
    // The lambda is kept across recompositions and is rebuilt only when prefs changes.
    IconButton(onClick = remember(prefs) { { hidden = true; prefs.edit().putBoolean("dismissed", true).apply() } }, modifier = Modifier.size(32.dp)) { Icon(Icons.Rounded.Close, "Einladung ausblenden", Modifier.size(18.dp), Color.White) }
  }
}
