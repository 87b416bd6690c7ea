/*
 * Waits briefly, then installs effects built from a copy of the project with no layers and no clip
 * fades.
 */
package de.valleza.app

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

suspend fun applyVideoEffects(player: ExoPlayer, library: MediaLibrary, project: MutableState<EditProject>) {
    delay(80)
    player.setVideoEffects(
        projectEffects(
            project.value.copy(layers = emptyList(), clips = project.value.clips.map { it.copy(fadeIn = 0, fadeOut = 0) }),
            library,
        )
    )
    // Seeking to the current position keeps playback at the same point after the effects change.
    player.seekTo(player.currentPosition)
}
