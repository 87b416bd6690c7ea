package de.valleza.app

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveTakeToGallery(context: Context, file: File, title: String): Uri = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Video.Media.DISPLAY_NAME, ScriptTools.safeName(title) + "-" + file.name)
        put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Cue Studio")
            put(MediaStore.Video.Media.IS_PENDING, 1)
        } else {
            val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Cue Studio")
            directory.mkdirs()
            put(MediaStore.Video.Media.DATA, File(directory, ScriptTools.safeName(title) + "-" + file.name).absolutePath)
        }
    }
    val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        ?: error("Galerie nicht verfügbar")
    try {
        resolver.openOutputStream(uri)?.use { output -> file.inputStream().use { it.copyTo(output) } }
            ?: error("Video konnte nicht gespeichert werden")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
        }
        uri
    } catch (error: Exception) {
        // Remove the half-written gallery entry
        resolver.delete(uri, null, null)
        throw error
    }
}

/** Saves a cover picture as JPEG to the gallery under Pictures/Cue Studio. */
suspend fun saveCoverToGallery(context: Context, bitmap: Bitmap, title: String): Uri = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val name = ScriptTools.safeName(title) + "-cover.jpg"
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Cue Studio")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        } else {
            val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cue Studio")
            directory.mkdirs()
            put(MediaStore.Images.Media.DATA, File(directory, name).absolutePath)
        }
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: error("Galerie nicht verfügbar")
    try {
        resolver.openOutputStream(uri)?.use { if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 94, it)) error("Cover konnte nicht gespeichert werden") }
            ?: error("Cover konnte nicht gespeichert werden")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
        uri
    } catch (error: Exception) {
        resolver.delete(uri, null, null)
        throw error
    }
}
