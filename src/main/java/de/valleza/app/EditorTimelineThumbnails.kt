/*
 * Samples ten thumbnails at tenths of the span from start, dropping any null results.
 */
package de.valleza.app

import android.graphics.Bitmap
import java.io.File

suspend fun editorTimelineThumbnails(file: File, project: EditProject): List<Bitmap> = (0..9).mapNotNull {
    videoThumbnail(file, project.start + (project.end - project.start) * it / 10)
}
