/*
 * Loads and refreshes a list of overlay sets parsed from JSON. load reads the cached JSON in app
 * storage and otherwise the bundled asset. sync fetches the same JSON shape from the server,
 * downloads each referenced image once into the media directory and writes a JSON sidecar per
 * image. Only after all of that does sync replace the cache, and parse is shared by all three
 * sources.
 */
package de.valleza.app

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AtomicFile
import android.webkit.CookieManager
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AutomaticOverlayLibrary(private val context: Context) {
    /**
     * Written only at the end of sync, after every image step succeeded, so a failed sync leaves
     * the previous cache in place.
     */
    private val cache = File(context.filesDir, "auto-overlay-sets.json")

    // Falls back to the bundled defaults when the cached copy is missing or unreadable.
    fun load(): List<AutoSet> = runCatching { parse(JSONObject(cache.readText())) }.getOrElse {
        val bundled = context.assets.open("auto-overlay-defaults.json")
            .bufferedReader().use { it.readText() }
        parse(JSONObject(bundled))
    }

    /**
     * A missing "sets", "entries", "topic", "id", "label" or "keywords" throws JSONException, so
     * load falls back and sync fails before any download. A missing "mode" becomes "standard", a
     * missing "enabled" becomes true and a missing "custom" becomes false.
     */
    private fun parse(json: JSONObject): List<AutoSet> {
        val sets = json.getJSONArray("sets")
        return List(sets.length()) { setIndex ->
            val set = sets.getJSONObject(setIndex)
            val entries = set.getJSONArray("entries")
            AutoSet(
                set.getString("topic"),
                set.optString("mode", "standard"),
                List(entries.length()) { entryIndex ->
                    val entry = entries.getJSONObject(entryIndex)
                    val keywordJson = entry.getJSONArray("keywords")
                    // A blank or absent imageId gives an empty assetId. Otherwise "abc" becomes
                    // "auto-abc", which sync strips again to build the download path.
                    val imageId = entry.optString("imageId").takeUnless(String::isBlank)
                    AutoEntry(
                        entry.getString("id"),
                        entry.getString("label"),
                        List(keywordJson.length(), keywordJson::getString),
                        entry.optString("emoji"),
                        imageId?.let { "auto-$it" } ?: "",
                        entry.optBoolean("enabled", true),
                        entry.optBoolean("custom"),
                    )
                },
            )
        }
    }

    suspend fun sync(): List<AutoSet> = withContext(Dispatchers.IO) {
        val payload = profileRequest("/api/auto-overlays")
        val sets = parse(payload)
        val media = MediaLibrary(context)
        // Entries without an image are skipped, and entries sharing an assetId are handled once,
        // so two sets naming the same image cause one download.
        sets.flatMap(AutoSet::entries)
            .filter { it.assetId.isNotBlank() }
            .distinctBy(AutoEntry::assetId)
            .forEach { entry ->
                val sharedId = entry.assetId.removePrefix("auto-")
                // The stripped id must be exactly 36 lowercase hex digits or hyphens before it
                // goes into a URL path and file names. Any other id aborts the whole sync with
                // IllegalArgumentException.
                require(sharedId.matches(Regex("[a-f0-9-]{36}")))
                val asset = File(media.directory, "${entry.assetId}.media")
                // An existing .media file is reused without downloading, but its sidecar below is
                // still rewritten.
                if (!asset.exists()) {
                    val imagePath = "/api/auto-overlays/images/$sharedId"
                    val cookie = CookieManager.getInstance().getCookie(TEAM_URL).orEmpty()
                    val connection = teamRequest(imagePath, cookie)
                    // The download lands in a .part file that is renamed only after the size and
                    // dimension checks pass, so a partial or rejected image never appears under
                    // the final name.
                    val tmp = File(media.directory, "${entry.assetId}.part")
                    try {
                        check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                            "Sammlungsbild nicht verfügbar"
                        }
                        connection.inputStream.use { raw ->
                            // Aborts the download once it exceeds 2 MiB.
                            val limited = object : java.io.FilterInputStream(raw) {
                                // Running total shared by both read overloads. When check throws
                                // mid-copy, the catch below removes the partial file.
                                private var bytes = 0L
                                override fun read(): Int {
                                    val byte = super.read(); if (byte >= 0) count(1)
                                    return byte
                                }
                                override fun read(
                                    buffer: ByteArray,
                                    offset: Int,
                                    length: Int,
                                ): Int {
                                    val read = super.read(buffer, offset, length)
                                    if (read >= 0) count(read.toLong()); return read
                                }
                                private fun count(size: Long) {
                                    bytes += size
                                    check(bytes <= 2_097_152)
                                }
                            }
                            tmp.outputStream().use(limited::copyTo)
                        }
                        // Only the header is read, so no pixels are allocated. An undecodable file
                        // leaves dimensions outside 1..8192 and fails the check.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeFile(tmp.path, bounds)
                        val dimensions = bounds.outWidth in 1..8192 && bounds.outHeight in 1..8192
                        check(dimensions) { "Bildformat nicht unterstützt" }
                        check(tmp.renameTo(asset))
                    } catch (error: Throwable) {
                        connection.disconnect()
                        tmp.delete()
                        throw error
                    }
                    connection.disconnect()
                    tmp.delete()
                }
                File(media.directory, "${entry.assetId}.json").writeText(JSONObject().put("id", entry.assetId).put("name", entry.label).put("fileName", asset.name).put("mime", "image/png").put("folder", "Automatische Einblendungen").toString())
            }
        // The raw server payload is cached rather than the parsed sets, so load parses it again
        // later. failWrite discards the new data and keeps the old cache when writing fails.
        val atomic = AtomicFile(cache)
        val output = atomic.startWrite()
        try {
            output.write(payload.toString().toByteArray()); atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output); throw error
        }
        sets
    }
}
