/*
 * Downloads team media assets into the local media library, validates them and shows them in
 * Compose. loadTeamMedia fetches the team index, applies its deletions and saves it, then passes
 * each asset that is not hidden and matches the requested mime type to downloadTeamAsset.
 * loadAsset loads one asset and reports the result or error through state. Downloads take a shared
 * mutex and run on the IO dispatcher, and a valid local file is not fetched again. AssetPreview
 * shows a downscaled bitmap for images and a play/stop button for audio.
 */
package de.valleza.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.webkit.CookieManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * This mutex serialises every downloadTeamAsset call, so two loads of the same id never write the
 * same .part or .media file at once.
 */
private val teamDownloadMutex = Mutex()

suspend fun downloadTeamAsset(library: MediaLibrary, a: JSONObject): StudioAsset {
    teamDownloadMutex.withLock { return withContext(Dispatchers.IO) {
    val id = a.getString("id")
    // The id may only contain lowercase hex and hyphens, 36 characters long, so it cannot carry
    // path separators into the file names built below.
    require(id.matches(Regex("[a-f0-9-]{36}")))
    val key = "team-$id"
    val dest = File(library.directory, "$key.media")
    val mime = a.getString("mime")
    // If a valid file already exists, the network step is skipped, but the JSON sidecar below is
    // still rewritten.
    if (!isValidMedia(mime, dest)) {
        val cookie = CookieManager.getInstance().getCookie(TEAM_URL).orEmpty()
        val conn = teamRequest("/api/assets/$id", cookie)
        // The download goes to a .part file so that dest is replaced only after validation. The
        // finally block removes the .part file if any step fails.
        val tmp = File(library.directory, "$key.part")
        try {
            conn.setRequestProperty("Accept", mime)
            val code = conn.responseCode
            val range = conn.getHeaderField("Content-Range").orEmpty()
            // A 206 is only accepted when the range covers the whole file
            val rangeDone = Regex("bytes 0-(\\d+)/(\\d+)").matchEntire(range)?.let {
                // For example, "bytes 0-999/1000" gives 999 + 1 == 1000 and is accepted, while
                // "bytes 0-499/1000" is rejected.
                it.groupValues[1].toLong() + 1 == it.groupValues[2].toLong()
            } ?: false
            if (code != 200 && !(code == 206 && rangeDone)) throw IllegalArgumentException("Team-Medium nicht verfügbar (HTTP $code). Bitte unter Team anmelden.")
            val conType = conn.contentType.orEmpty()
            // An HTML body here is treated as a login page rather than media, so the user is asked
            // to sign in again.
            if (conType.contains("text/html")) throw IllegalArgumentException("Bitte erneut im Team anmelden.")
            conn.inputStream.use { input -> tmp.outputStream().use { output ->
                val buffer = ByteArray(65536); var total = 0L
                // The limit is 26 MiB (27,262,976 bytes). It is checked before the chunk that
                // crosses it is written, so an oversized file fails without being completed.
                while (true) { val n = input.read(buffer); if (n < 0) break; total += n; if (total > 26 * 1024 * 1024) throw IllegalArgumentException("Medium zu groß"); output.write(buffer, 0, n) }
            }}
            if (!isValidMedia(mime, tmp)) throw IllegalArgumentException("Die geladene Datei ist kein lesbares Medium.")
            // The old file is deleted first so that renameTo does not have to replace an existing
            // target.
            dest.delete()
            if (!tmp.renameTo(dest)) error("Medium konnte nicht gespeichert werden")
        } finally { conn.disconnect(); tmp.delete() }
    }
    // The folder label joins only the non-blank parts with " / ". A missing creator becomes
    // "Team", and a missing projectName is dropped.
    val asset = StudioAsset(key, a.getString("name"), dest.name, mime, listOf(a.optString("creator", "Team"), a.optString("projectName"), a.optString("scriptTitle"), a.optString("folder")).filter(String::isNotBlank).joinToString(" / "),
        a.optString("projectId"), a.optString("scriptId"), a.optString("mediaFolderId"), a.optString("creator"), a.optString("projectName"), a.optString("scriptTitle"))
    // The "$key.json" sidecar stores the metadata next to the media file under the same key.
    File(library.directory, "$key.json").writeText(JSONObject().put("id", key).put("name", asset.name).put("fileName", asset.fileName).put("mime", asset.mime).put("folder", asset.folder).put("projectId", asset.projectId).put("scriptId", asset.scriptId).put("mediaFolderId", asset.mediaFolderId).put("creator", asset.creator).put("projectName", asset.projectName).put("scriptTitle", asset.scriptTitle).toString())
    asset
} } }

/** Loads one team tile's file into the gallery (TeamScreen's media grid, TeamItemContent): the asset, or why it could not be loaded. */
suspend fun loadAsset(library: MediaLibrary, json: JSONObject, asset: MutableState<StudioAsset?>, error: MutableState<String?>) {
    try {
        asset.value = downloadTeamAsset(library, json)
        // The library is reloaded so that it lists the file that was just written.
        library.reload()
        error.value = null
    } catch (e: Exception) {
        error.value = e.localizedMessage ?: "Laden fehlgeschlagen"
    }
}

suspend fun loadTeamMedia(library: MediaLibrary, type: String? = null): Int {
    val cookie = CookieManager.getInstance().getCookie(TEAM_URL).orEmpty()
    val json = teamLibrary(cookie)
    // Deletions from the index are applied before the index is saved and any asset is downloaded.
    library.applyDeleted(json.optJSONArray("deleted") ?: JSONArray())
    library.saveTeamIndex(json)
    val assets = json.getJSONArray("assets")
    for (i in 0 until assets.length()) {
        val a = assets.getJSONObject(i)
        if (library.isHidden("team-${a.getString("id")}")) continue
        val p = a.optString("projectId"); if (library.hiddenFolder("project", p)) continue
        val s = a.optString("scriptId"); if (library.hiddenFolder("script", s)) continue
        val f = a.optString("mediaFolderId"); if (library.hiddenFolder("media-folder", f)) continue
        // With type "audio", only mimes starting with "audio/" are downloaded.
        if (type != null && !a.getString("mime").startsWith("$type/")) continue
        downloadTeamAsset(library, a)
    }
    // The returned count covers every asset in the index, including the ones skipped above.
    return assets.length()
}

@Composable fun AssetPreview(library: MediaLibrary, asset: StudioAsset) {
    var bitmap by remember(asset.id) { mutableStateOf<Bitmap?>(null) }
    // The sample size doubles until both sides fit within 320. For a 1500x1000 image, s goes
    // 1→2→4→8, which decodes to about 187x125.
    LaunchedEffect(asset.id) { if (asset.mime.startsWith("image/")) bitmap = withContext(Dispatchers.IO) { val p = library.file(asset).absolutePath; val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeFile(p, opts); var s = 1; while (opts.outWidth / s > 320 || opts.outHeight / s > 320) s *= 2; BitmapFactory.decodeFile(p, BitmapFactory.Options().apply { inSampleSize = s }) } }
    if (asset.mime.startsWith("audio/")) {
        var playing by remember { mutableStateOf(false) }
        // The player is keyed by asset id and released by the effect below when it leaves
        // composition or the id changes.
        val player = remember(asset.id) { MediaPlayer() }
        DisposableEffect(player) { onDispose { player.release() } }
        // reset clears any earlier data source so the same player can be prepared again after it
        // stops or completes. Playback starts only in the prepared callback.
        CueButton({ if (playing) { player.pause(); playing = false } else try { player.reset(); player.setDataSource(library.file(asset).absolutePath); player.setOnPreparedListener { it.start(); playing = true }; player.setOnCompletionListener { playing = false }; player.prepareAsync() } catch (_: Exception) { playing = false } }) { Text(if (playing) "Vorschau stoppen" else "Musik anhören") }
    }
    bitmap?.let { Image(it.asImageBitmap(), asset.name, Modifier.fillMaxWidth().height(110.dp)) }
}
// Rejects missing, empty, undecodable images and HTML error pages
private fun isValidMedia(mime: String, file: File): Boolean {
    if (!file.exists() || file.length() == 0L) return false
    // A bounds-only decode reads the dimensions without allocating pixels. An undecodable file
    // leaves outWidth and outHeight at or below zero.
    if (mime.startsWith("image/")) { val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeFile(file.path, opts); return opts.outWidth > 0 && opts.outHeight > 0 }
    // Other media are rejected when their first bytes, after leading whitespace, start with "<".
    return file.inputStream().use { val head = ByteArray(128); val n = it.read(head); n > 0 && !String(head, 0, n).trimStart().startsWith("<") }
}
