/*
 * Grabs one frame from a take's video file at the given time and writes it as a JPEG into an
 * exports folder under the app cache, returning that file.
 */
package de.valleza.app

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileOutputStream

suspend fun takeReviewCover(context: Context, take: Take, file: File, position: Long): File {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The name depends only on the take id, so a later cover for the same take overwrites the
        // earlier one.
        val out = File(dir, "${take.id}-cover.jpg")
        // The finally block releases the retriever even when no frame is found or writing fails.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            // position is in milliseconds, the retriever expects microseconds
            val bmp = retriever.getFrameAtTime(position * 1_000,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: error("Kein Videobild verfügbar")
            java.io.FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 94, it) }
            bmp.recycle()
        } finally { retriever.release() }
        return out
    }
