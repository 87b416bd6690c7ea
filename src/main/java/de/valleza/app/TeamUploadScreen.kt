package de.valleza.app

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * Uploads one take to the team: its team script (or one picked here), Wi-Fi only or not, progress
 * and cancel. A started upload keeps its assignment in a file until it completes, so continuing
 * sends the same metadata. An upload finished here leads on to the team tab; "Neu anmelden" goes
 * there as well, where the team sign-in is.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamUploadScreen(take: Take, store: StudioStore, back: () -> Unit, uploadFinished: () -> Unit, openProjects: () -> Unit, openProfile: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val file = store.takeFile(take)
    val script = store.scripts.firstOrNull { it.id == take.scriptId }
    val uploadId = teamUploadId(take)
    val preferences = remember { context.getSharedPreferences("team-uploads", Context.MODE_PRIVATE) }
    val saved = remember(take.id) { File(context.filesDir, "team-upload-${take.id}.json") }
    // The same fields the project delivery sends.
    val metadata = remember(take.id) { mutableStateOf(JSONObject().put("id", uploadId).put("title", take.title.take(200)).put("topic", script?.title.orEmpty().take(100)).put("folder", script?.folder.orEmpty()).put("person", script?.person.orEmpty()).put("scriptId", script?.id.orEmpty()).put("caption", script?.caption.orEmpty()).put("status", "Bereit für Metricool").put("size", file.length()).put("durationMs", take.durationMs).put("recordedAt", take.createdAt)) }
    val ready = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val locked = remember { mutableStateOf(false) }
    val wifiOnly = remember { mutableStateOf(true) }
    val sent = remember { mutableLongStateOf(0L) }
    val job = remember { mutableStateOf<Job?>(null) }
    val message = remember { mutableStateOf("") }
    val completed = remember { mutableStateOf(preferences.getBoolean(uploadId, false)) }
    val mobileConsent = remember { mutableStateOf(false) }
    val completedBefore = remember { completed.value }
    // An interrupted upload continues with the assignment it started with.
    LaunchedEffect(take.id) {
        try { withContext(Dispatchers.IO) { if (saved.exists()) JSONObject(saved.readText()) else null }?.let { metadata.value = it; locked.value = true } } catch (e: Exception) { message.value = e.localizedMessage.orEmpty() }
        ready.value = true
    }
    // The finished state stays visible briefly before the team tab opens.
    LaunchedEffect(completed.value) { if (completed.value && !completedBefore) { delay(1200); uploadFinished() } }
    BackHandler { if (!busy.value) back() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("An Team senden") },
                navigationIcon = { IconButton({ if (!busy.value) back() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Ink)
            )
        },
        bottomBar = { TakeNavigation(!busy.value, openProjects, openProfile) },
        containerColor = Ink
    ) { padding ->
        TeamUploadContent(padding, take, file, script, store, context, metadata, scope, saved, preferences, uploadId, uploadFinished, ready, busy, locked, wifiOnly, sent, job, message, completed, mobileConsent)
    }
    if (mobileConsent.value) MobileDataDialog({ mobileConsent.value = false }) {
        wifiOnly.value = false
        startTeamUpload(scope, message, metadata, wifiOnly, file, store, preferences, uploadId, busy, saved, locked, context, sent, take, completed, job)
    }
}

/**
 * Sends the take with sendTeamVideo. The assignment is written to saved first and locked; with
 * Wi-Fi only, the send stops once Wi-Fi is gone. Success marks the take in the "team-uploads"
 * preferences and drops saved; a cancel or failure keeps it, so the upload can be continued.
 */
internal fun startTeamUpload(scope: CoroutineScope, message: MutableState<String>, metadata: MutableState<JSONObject>, wifiOnly: MutableState<Boolean>, file: File, store: StudioStore, preferences: SharedPreferences, uploadId: String, busy: MutableState<Boolean>, saved: File, locked: MutableState<Boolean>, context: Context, sent: MutableLongState, take: Take, completed: MutableState<Boolean>, job: MutableState<Job?>) {
    job.value = scope.launch {
        message.value = ""; busy.value = true; sent.longValue = 0
        try {
            // The server takes script ids without the "team-" prefix.
            val meta = JSONObject(metadata.value.toString()).put("scriptId", metadata.value.optString("scriptId").removePrefix("team-")).put("size", file.length())
            withContext(Dispatchers.IO) { saved.writeText(metadata.value.toString()) }; locked.value = true
            sendTeamVideo(file, meta, CookieManager.getInstance().getCookie(TEAM_URL).orEmpty(), { !wifiOnly.value || isOnWifi(context) }) { withContext(Dispatchers.Main) { sent.longValue = it } }
            preferences.edit().putBoolean(uploadId, true).apply(); saved.delete(); locked.value = false
            completed.value = true; message.value = "„${take.title}“ ist im Team."
        } catch (e: CancellationException) {
            message.value = "Upload abgebrochen. Du kannst ihn hier fortsetzen."
        } catch (e: Exception) {
            message.value = e.localizedMessage ?: "Upload fehlgeschlagen."
        } finally { busy.value = false; job.value = null }
    }
}
