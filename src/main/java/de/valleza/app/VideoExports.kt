/*
 * Holds two file helpers: one hands a file to other apps through the system share sheet, and the
 * other decodes a single video frame into a small bitmap for previews.
 */
package de.valleza.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

/**
 * Exposes the file through FileProvider under the authority packageName + ".files" and grants the
 * receiving app read access only to that URI.
 */
fun shareFile(
    context: Context,
    file: File,
    mime: String,
    caption: String = "",
    displayName: String = file.name,
) {
    // Empty or missing files are refused before any URI is created.
    require(file.exists() && file.length() > 0) { "Datei ist nicht verfügbar" }
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.files",
        file,
        displayName,
    )
    val intent = Intent(Intent.ACTION_SEND)
        .setType(mime)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TEXT, caption)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, "Video teilen"))
}

/**
 * Returns a frame scaled to a width of 360, or null when the file or frame cannot be read; timeMs
 * is converted to microseconds for the retriever.
 */
fun videoThumbnail(file: File, timeMs: Long = 0, exact: Boolean = false): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(file.absolutePath)
        // exact picks the nearest frame, which is slower to decode; otherwise the nearest sync
        // frame is used.
        val option = if (exact) MediaMetadataRetriever.OPTION_CLOSEST else MediaMetadataRetriever.OPTION_CLOSEST_SYNC
        // From API 27 the retriever scales within 360×640 itself; older devices decode full size
        // and scale afterwards.
        if (Build.VERSION.SDK_INT >= 27) {
            retriever.getScaledFrameAtTime(timeMs * 1_000, option, 360, 640)
        } else {
            retriever.getFrameAtTime(timeMs * 1_000, option)?.let { bitmap ->
                Bitmap.createScaledBitmap(bitmap, 360, (bitmap.height * (360f / bitmap.width)).toInt().coerceAtLeast(1), true).also {
                    // The full-size frame is recycled only when scaling produced a new bitmap, so
                    // the returned one is never freed.
                    if (it !== bitmap) bitmap.recycle()
                }
            }
        }
    } catch (e: Exception) {
        // An unreadable frame yields no thumbnail
        null
    } finally {
        retriever.release()
    }
}
