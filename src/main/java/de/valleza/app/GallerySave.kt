/*
 * Writes a recorded video file or a cover bitmap into the shared media gallery. Both public
 * functions build a display name from ScriptTools.safeName and pass a writer lambda to
 * saveToGallery. saveToGallery creates the MediaStore entry, streams the bytes on the IO
 * dispatcher and returns the new Uri. If any step fails, it deletes the entry and rethrows the
 * error.
 */
package de.valleza.app

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The gallery name is the cleaned title, a dash and the source file name, and the file's bytes are
 * copied unchanged into the gallery stream.
 */
suspend fun saveTakeToGallery(context: Context, file: File, title: String): Uri =
    saveToGallery(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES, ScriptTools.safeName(title) + "-" + file.name, "video/mp4", "Video konnte nicht gespeichert werden") { output ->
        file.inputStream().use { it.copyTo(output) }
    }

/** Saves a cover picture as JPEG to the gallery under Pictures/Cue Studio. */
suspend fun saveCoverToGallery(context: Context, bitmap: Bitmap, title: String): Uri =
    saveToGallery(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES, ScriptTools.safeName(title) + "-cover.jpg", "image/jpeg", "Cover konnte nicht gespeichert werden") {
        // compress reports failure with false rather than throwing, so error turns it into an
        // exception, and saveToGallery then deletes the entry.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 94, it)) error("Cover konnte nicht gespeichert werden")
    }

/**
 * Blocking resolver and file work runs on Dispatchers.IO; every failure surfaces as an exception
 * to the caller.
 */
private suspend fun saveToGallery(context: Context, collection: Uri, folder: String, name: String, mime: String, failure: String, write: (OutputStream) -> Unit): Uri = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        // On Android Q and newer the entry goes in a subfolder by relative path and stays pending,
        // hidden from other apps, until writing is done; older versions need an absolute file path
        // in a directory created beforehand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder/Cue Studio")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        } else {
            val directory = File(Environment.getExternalStoragePublicDirectory(folder), "Cue Studio")
            directory.mkdirs()
            put(MediaStore.MediaColumns.DATA, File(directory, name).absolutePath)
        }
    }
    // A null insert throws before the try block, so there is nothing to delete.
    val uri = resolver.insert(collection, values)
        ?: error("Galerie nicht verfügbar")
    try {
        // use closes the stream even if write throws; the elvis branch runs only when no stream
        // could be opened.
        resolver.openOutputStream(uri)?.use(write)
            ?: error(failure)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing the pending flag publishes the entry, and it happens only after the stream
            // has been closed.
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        }
        uri
    } catch (error: Exception) {
        // Remove the half-written gallery entry
        resolver.delete(uri, null, null)
        // The caller receives the original exception, not the deletion result.
        throw error
    }
}
