/*
 * When the surrounding Compose effect is disposed, releases the main player and every music
 * player, then cancels the exporter with the value read from pending.
 */
package de.valleza.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PlaybackDisposable(
    private val player: ExoPlayer,
    private val musicPlayers: Map<String, ExoPlayer>,
    private val exporter: VideoExporter,
    private val pending: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
        musicPlayers.values.forEach { it.release() }
        exporter.cancel(readPending(pending))
    }
}
