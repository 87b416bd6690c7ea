/*
 * Clamps the timeline position, finds the video clip holding it, and seeks the player to the
 * matching source time.
 */
package de.valleza.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

fun seekToActiveSource(
    player: ExoPlayer,
    position: MutableLongState,
    project: MutableState<EditProject>,
    activeClip: MutableIntState,
) {
    // Keeps the position within 0 to duration minus 1, or 0 when the duration is 0.
    position.longValue = position.longValue.coerceIn(0L, (project.value.duration() - 1L).coerceAtLeast(0L))
    var remaining = position.longValue
    activeClip.intValue = 0
    for ((index, clip) in project.value.videoClips().withIndex()) {
        activeClip.intValue = index
        val length = clip.end - clip.start
        // E.g. clips 1000 and 500 long at position 1200 stop at index 1, with 200 left.
        if (remaining < length) break
        remaining -= length
    }
    player.seekTo(project.value.sourceAt(position.longValue))
}
