/*
 * Checks a remote JSON manifest for a newer release, downloads and verifies the APK, and hands it
 * to the Android package installer, together with the Compose UI that drives these steps.
 * latestRelease parses and validates the manifest into an AppRelease. fetchUpdate streams the file
 * into a part file while hashing it, then checks its size, SHA-256, package name, version code and
 * signing certificates before renaming it to update.apk. requestInstall and installNow open the
 * installer through a FileProvider URI, first sending the user to the unknown-sources setting if
 * installs are not yet allowed. AppUpdateSettings keeps its state in MutableState objects that it
 * passes by reference to these helpers, and caches the last seen version code in the "app-updates"
 * preferences to drive the badge.
 */
package de.valleza.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The custom getter reads the system property "valleza.updateOrigin" on every access, so the
 * manifest request and the release URL and host checks below all follow it, and the default origin
 * is used only when the property is unset.
 */
private val UPDATE_ORIGIN get() = System.getProperty("valleza.updateOrigin") ?: "https://app-downloads.example"

/**
 * Redirects are not followed, so a 3xx reply gives a non-200 responseCode, which both callers
 * reject instead of fetching from another location. Caching is disabled so that a stored response
 * is not reused.
 */
private fun connection(url: String): HttpURLConnection =
    (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        instanceFollowRedirects = false
        useCaches = false
    }

/**
 * On failure it throws IllegalStateException with a German user message from check or error, or
 * JSONException when a field is missing or has the wrong type. The caller shows localizedMessage
 * in either case.
 */
internal suspend fun latestRelease(): AppRelease = withContext(Dispatchers.IO) {
    // The millisecond timestamp makes every request URL unique, which works with useCaches = false
    // to avoid a stale manifest.
    val connection = connection("$UPDATE_ORIGIN/latest.json?check=${System.currentTimeMillis()}")
    try {
        check(connection.responseCode == 200) { "Updateprüfung nicht erreichbar. Bitte später erneut versuchen." }
        val bytes = connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The 16 KiB cap is tested before each write. For example, 16,380 buffered bytes
                // plus a 10-byte read gives 16,390, which is more than 16,384, so the read aborts.
                if (output.size() + read > 16 * 1024) error("Check failed.")
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        val item = String(bytes, Charsets.UTF_8).let(::JSONObject)
        // The size must lie in 1..150_000_000 and sha256 must be exactly 64 hex characters in
        // either case. fetchUpdate later checks both values against the bytes it actually
        // receives.
        val release = AppRelease(
            code = item.getLong("versionCode"),
            name = item.getString("versionName"),
            url = item.getString("url"),
            sha256 = item.getString("sha256"),
            size = item.getLong("size")
        )
        // Only accept release files served from the update origin itself.
        check(
            release.url.startsWith("$UPDATE_ORIGIN/releases/Cue-Studio-") &&
                URL(release.url).host == URL(UPDATE_ORIGIN).host &&
                release.sha256.matches(Regex("[a-fA-F0-9]{64}")) &&
                release.size in 1..150_000_000
        ) { "Ungültige Updateinformationen." }
        release
    } finally {
        // Disconnecting in finally runs after success and after every failed check or parse error.
        connection.disconnect()
    }
}

/**
 * On API 28+ longVersionCode also includes the major version. Older releases widen the int
 * versionCode. The result is compared with manifest codes and with the cached availableCode.
 */
@Suppress("DEPRECATION")
internal fun installedCode(context: Context): Long = context.packageManager.getPackageInfo(context.packageName, 0)
    .let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong() }

internal suspend fun fetchUpdate(context: Context, release: AppRelease, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
    // The file names are fixed, so each download replaces the previous one. mkdirs returns false
    // when the directory already exists, and that result is ignored.
    val directory = File(context.cacheDir, "exports/updates").apply { mkdirs() }
    val target = File(directory, "update.apk")
    val part = File(directory, "update.part.apk")
    val connection = connection(release.url)
    try {
        if (connection.responseCode != 200) error("Download fehlgeschlagen. Bitte erneut versuchen.")
        val digest = MessageDigest.getInstance("SHA-256")
        var read = 0L
        connection.inputStream.use { input ->
            part.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                while (true) {
                    // A blocking read does not observe coroutine cancellation, so cancellation is
                    // checked between 64 KiB chunks.
                    coroutineContext.ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    read += count
                    // Counting before the write stops as soon as the server sends more than
                    // announced. A short stream is caught after the loop by read == release.size.
                    if (read > release.size) error("Downloadgröße stimmt nicht.")
                    output.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                    // Progress is delivered on the main thread, with one dispatch per chunk that
                    // is read.
                    withContext(Dispatchers.Main) { reportFetchProgress(onProgress, read, release) }
                }
            }
        }
        // Each byte becomes two lowercase hex digits. The comparison ignores case, so the manifest
        // may use uppercase.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        check(read == release.size && hash.equals(release.sha256, ignoreCase = true)) { "Download beschädigt. Bitte erneut versuchen." }
        // The archive is parsed only after its size and hash match. A file that cannot be parsed
        // returns null and ends with "Ungültige APK."
        @Suppress("DEPRECATION")
        val archive = context.packageManager.getPackageArchiveInfo(part.absolutePath, PackageManager.GET_SIGNATURES)
            ?: error("Ungültige APK.")
        @Suppress("DEPRECATION")
        val current = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val code = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
        // The code must equal the manifest code and be strictly greater than the installed one. A
        // correctly signed APK of the same or an older version is therefore rejected.
        check(
            archive.packageName == context.packageName &&
                code == release.code &&
                code > installedCode(context)
        ) { "Diese APK ist kein passendes Update." }
        // The downloaded APK must carry exactly the signing certificates of the installed app.
        @Suppress("DEPRECATION")
        val installed = current.signatures?.map { it.toCharsString() }?.toSet()
        @Suppress("DEPRECATION")
        val downloaded = archive.signatures?.map { it.toCharsString() }?.toSet()
        // Without the isNullOrEmpty guard, two null sets would compare equal and pass.
        check(!installed.isNullOrEmpty() && installed == downloaded) { "Signaturprüfung fehlgeschlagen. Update wird nicht installiert." }
        // Any old update.apk is deleted first so the rename has a free target. If either the
        // delete or the rename fails, check throws and the part file is removed in finally.
        if (target.exists()) check(target.delete())
        check(part.renameTo(target))
        target
    } finally {
        connection.disconnect()
        // After a successful rename part no longer exists, so this delete has nothing to remove.
        // After any failure it removes the partial or rejected file.
        part.delete()
    }
}

/**
 * Does nothing when no verified file is ready or it has vanished from the cache. The message only
 * says the installer was opened. The install result is never observed.
 */
internal fun installNow(context: Context, ready: MutableState<File?>, message: MutableState<String>) {
    val file = ready.value ?: return
    if (!file.exists()) return
    try {
        // The file is exposed under the authority "<packageName>.files", and the intent grants the
        // installer read access to that URI.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        message.value = "Bestätige die Installation im Android-Fenster. Deine Projekte bleiben erhalten."
    } catch (e: Exception) {
        message.value = "Installation konnte nicht geöffnet werden. Bitte erneut versuchen."
    }
}

internal fun requestInstall(context: Context, permission: ManagedActivityResultLauncher<Intent, ActivityResult>, ready: MutableState<File?>, message: MutableState<String>) {
    // When installs are not allowed, the app's unknown-sources settings page opens. The launcher
    // result callback in AppUpdateSettings checks again and calls installNow on return.
    if (context.packageManager.canRequestPackageInstalls()) installNow(context, ready, message) else {
        message.value = "Erlaube Android einmalig, Updates aus Cue Studio zu installieren."
        permission.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse("package:${context.packageName}")))
    }
}

@Composable
fun AppUpdateSettings(badge: Boolean = false, modifier: Modifier = Modifier, onAvailability: (Boolean) -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both the State object and a delegated var are kept. The var is used inside this composable,
    // while the State object is passed to installNow, requestInstall and downloadUpdate so they
    // write the same values.
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val progressState = remember { mutableFloatStateOf(0f) }; var progress by progressState
    var release by remember { mutableStateOf<AppRelease?>(null) }
    val apkState = remember { mutableStateOf<File?>(null) }; var apk by apkState
    val messageState = remember { mutableStateOf("") }; var message by messageState
    var show by remember { mutableStateOf(false) }
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (context.packageManager.canRequestPackageInstalls()) installNow(context, apkState, messageState)
        else message = "Bitte die Installation für Cue Studio erlauben und erneut auf Installieren tippen."
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val cached = remember { context.getSharedPreferences("app-updates", Context.MODE_PRIVATE) }
    // availableCode defaults to 0 when never stored, so the badge starts hidden unless an earlier
    // check saw a code above the installed one. Once the update is installed, installedCode
    // catches up and the badge clears.
    val availableState = remember { mutableStateOf(cached.getLong("availableCode", 0L) > installedCode(context)) }; var availableUpdate by availableState
    val availabilityCallback by rememberUpdatedState(onAvailability)
    // Reports only in badge mode. rememberUpdatedState makes it call the latest onAvailability
    // lambda without restarting the effect.
    LaunchedEffect(availableUpdate) { if (badge) availabilityCallback(availableUpdate) }
    LaunchedEffect(badge, lifecycle) {
        // The check repeats on every resume and every 15 minutes while resumed. Failures are swallowed, so the badge keeps its cached
        // state when offline.
        if (badge) lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { checkForUpdatesPeriodically(context, cached, availableState) }
    }
    // Clears any earlier release, APK and progress before checking, so the dialog never offers a
    // stale download. availableUpdate and the cache are updated even if the user closes the dialog
    // meanwhile.
    fun check() {
        show = true
        release = null
        apk = null
        progress = 0f
        message = "Suche nach Updates …"
        busy = true
        scope.launch {
            try {
                val latest = latestRelease()
                availableUpdate = latest.code > installedCode(context)
                cached.edit().putLong("availableCode", latest.code).apply()
                if (availableUpdate) {
                    release = latest
                    message = "Version ${latest.name} ist verfügbar. Deine Projekte und Aufnahmen bleiben erhalten."
                } else {
                    message = "Du hast die aktuelle Version."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = e.localizedMessage ?: "Updateprüfung fehlgeschlagen."
            } finally {
                busy = false
            }
        }
    }
    // In badge mode nothing is drawn until an update is known.
    if (badge) {
        if (availableUpdate) {
            CueButton({ check() }, modifier, enabled = !busy) {
                Box(contentAlignment = Alignment.TopEnd) {
                    Icon(Icons.Filled.Download, null)
                    Box(
                        Modifier
                            .size(9.dp)
                            .background(Success, CircleShape)
                            .semantics { contentDescription = "Update verfügbar" }
                    )
                }
            }
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("App aktualisieren", style = MaterialTheme.typography.titleMedium)
            Text("Installiert: $version", color = Muted)
            CueButton({ check() }, enabled = !busy) {
                Text("Nach Updates suchen")
            }
        }
    }
    if (show) {
        // Outside taps and the Close button are both ignored or hidden while busy, so a running
        // check or download keeps its dialog.
        CueDialog(onClose = { if (!busy) show = false }) {
            Text("Cue Studio aktualisieren", style = MaterialTheme.typography.titleLarge)
            Text(message)
            if (busy) {
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                // Shows a percentage once progress is above 0, for example 0.427 gives "42 %".
                Text(if (progress > 0f) "${(progress * 100).toInt()} %" else "Bitte kurz warten …")
            }
            // Once a verified APK exists, the install button replaces the download button.
            if (!busy && apk != null) CueButton({ requestInstall(context, permission, apkState, messageState) }) { Text("Jetzt installieren") }
            else if (!busy && release != null) CueButton({
                // The release is captured before launching, so a later check that resets release
                // does not affect the running download.
                val item = release!!
                busy = true
                progress = 0f
                message = "Update wird heruntergeladen …"
                scope.launch { downloadUpdate(context, item, progressState, apkState, messageState, permission, busyState) }
            }) { Text("Herunterladen") }
            if (!busy) TextButton({ show = false }) { Text("Schließen") }
        }
    }
}
