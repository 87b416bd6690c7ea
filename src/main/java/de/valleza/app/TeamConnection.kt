/*
 * Keeps the store's team connection flag in step with the device network and a server status
 * check. A default-network callback marks the team offline on loss or an unvalidated network and
 * bumps a counter. That counter keys the polling effect, so each bump cancels and restarts the
 * loop. While the lifecycle is at least STARTED, the loop looks for a cookie for TEAM_URL and, if
 * one exists, asks /api/team/status every 30 seconds.
 */
package de.valleza.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun TeamConnectionMonitor(store: StudioStore) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Bumped on network changes so the status polling below restarts.
    val networkRevision = remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val mainHandler = Handler(Looper.getMainLooper())
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks may run off the main thread, so posting to the main looper
                // keeps the state write and the store update on the main thread.
                mainHandler.post {
                    networkRevision.intValue += 1
                }
            }

            override fun onLost(network: Network) {
                mainHandler.post {
                    store.updateTeamConnection(false)
                    networkRevision.intValue += 1
                }
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // Only losing validation is acted on here; a new network restarts polling through
                // onAvailable.
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    mainHandler.post { store.updateTeamConnection(false) }
                }
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Unregistering on dispose stops the callback from touching the store after this
        // composable leaves.
        onDispose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    LaunchedEffect(lifecycleOwner, networkRevision.intValue) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Resets to offline on each restart, so a stale connected state is not shown before
            // the first reply.
            store.updateTeamConnection(false)
            while (true) {
                val hasCookie = withContext(Dispatchers.IO) {
                    !CookieManager.getInstance().getCookie(TEAM_URL).isNullOrBlank()
                }
                if (!hasCookie) {
                    store.updateTeamConnection(false)
                } else {
                    try {
                        // A result that is not a JSONObject throws here and is counted as offline
                        // below.
                        store.applyTeamStatus(profileRequest("/api/team/status") as JSONObject)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        store.updateTeamConnection(false)
                    }
                }
                delay(30_000)
            }
        }
    }
}
