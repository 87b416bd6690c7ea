/*
 * Decodes an asset's file from the media library on the IO dispatcher and writes the reduced
 * bitmap into the given state, suspending the caller instead of blocking it.
 */
package de.valleza.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFrameBitmap(
    library: MediaLibrary,
    asset: StudioAsset,
    bitmap: MutableState<Bitmap?>,
) {
    bitmap.value = withContext(Dispatchers.IO) {
        val path = library.file(asset).absolutePath
        // Verkleinert dekodieren (1/8), reicht für die Vorschau.
        val options = BitmapFactory.Options()
        options.inSampleSize = 8
        // decodeFile returns null when the file cannot be decoded, and that null is stored in the
        // state.
        BitmapFactory.decodeFile(path, options)
    }
}
