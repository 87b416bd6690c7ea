/*
 * Sets the main player's volume to the project's stored original volume.
 */
package de.valleza.app

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

suspend fun restoreOriginalVolume(player: ExoPlayer, project: MutableState<EditProject>) {
    player.volume = project.value.originalVolume
}
