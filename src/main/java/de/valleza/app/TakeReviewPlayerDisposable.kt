/*
 * Ends a review screen's Compose effect by releasing the ExoPlayer and, while the shared busy flag
 * is set, passing the pending output file, which may be null, to the exporter.
 */
package de.valleza.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

internal class TakeReviewPlayerDisposable(
    private val player: ExoPlayer,
    private val exporter: VideoExporter,
    private val busy: MutableState<Boolean>,
    private val pending: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
        // An export still running when the screen goes away is cancelled.
        if (busy.value) exporter.cancel(pending.value)
    }
}
