/*
 * Loops forever, every 40 ms, keeping shared state in step with the main video player and driving
 * one music player per audio clip. It moves activeClip on when the player passes the current
 * clip's end. It then rebuilds the timeline position from clip lengths. Finally it creates, seeks,
 * fades, pauses and releases music players keyed by audio clip id.
 */
package de.valleza.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs
import kotlinx.coroutines.delay

suspend fun syncPlayback(
    player: ExoPlayer,
    musicPlayers: MutableMap<String, ExoPlayer>,
    project: MutableState<EditProject>,
    activeClip: MutableIntState,
    position: MutableLongState,
    playing: MutableState<Boolean>,
    library: MediaLibrary,
    context: Context,
) {
    while (true) {
        val clips = project.value.videoClips()
        // Clamps the stored index in case clips were removed since it was set.
        val current = clips[activeClip.intValue.coerceIn(0, clips.lastIndex)]
        if (player.currentPosition >= current.end) {
            if (activeClip.intValue < clips.lastIndex) {
                activeClip.intValue++
                player.seekTo(clips[activeClip.intValue].start)
            } else {
                // After the last clip, playback pauses and rewinds to the first clip's start.
                player.pause()
                activeClip.intValue = 0
                player.seekTo(clips.first().start)
            }
        }
        var elapsed = 0L
        for (clip in clips.take(activeClip.intValue)) {
            elapsed += clip.end - clip.start
        }
        // Position is the lengths of earlier clips plus progress into the current one; e.g.
        // earlier clips of 1000 and 500 ms with the source 300 ms past the current start gives
        // 1800.
        position.longValue = elapsed + (player.currentPosition - clips[activeClip.intValue.coerceIn(0, clips.lastIndex)].start).coerceAtLeast(0)
        playing.value = player.isPlaying
        val activeAudio = project.value.audio.filter { playing.value && position.longValue >= it.start && position.longValue < it.end }
        // Players whose audio clip left the project are released and dropped, while ones merely
        // outside their clip's range are only paused.
        musicPlayers.keys.filter { key -> project.value.audio.none { it.id == key } }.forEach { musicPlayers.remove(it)?.release() }
        musicPlayers.filterKeys { key -> activeAudio.none { it.id == key } }.values.forEach { it.pause() }
        activeAudio.forEach { clip ->
            val asset = library.assets.firstOrNull { it.id == clip.assetId } ?: return@forEach
            val musicPlayer = musicPlayers.getOrPut(clip.id) {
                ExoPlayer.Builder(context).build().apply {
                    setMediaItem(MediaItem.fromUri(Uri.fromFile(library.file(asset))))
                    repeatMode = Player.REPEAT_MODE_ALL
                    prepare()
                }
            }
            // The modulo follows the looping track; e.g. position 5000, start 2000, offset 500 and
            // duration 2000 give wanted 3500 and a target of 1500.
            val wanted = (position.longValue - clip.start) + clip.offset
            val duration = musicPlayer.duration
            // Only resync the music track when it drifts noticeably from the timeline
            if (duration > 0 && abs(musicPlayer.currentPosition - wanted % duration) > 120) {
                musicPlayer.seekTo(wanted % duration)
            }
            // Each fade ramps 0 to 1 over its length in ms, and the lower value scales the clip
            // volume.
            val fadeIn = if (clip.fadeIn > 0) ((position.longValue - clip.start).toFloat() / clip.fadeIn).coerceIn(0f, 1f) else 1f
            val fadeOut = if (clip.fadeOut > 0) ((clip.end - position.longValue).toFloat() / clip.fadeOut).coerceIn(0f, 1f) else 1f
            musicPlayer.volume = clip.volume * minOf(fadeIn, fadeOut)
            musicPlayer.play()
        }
        delay(40)
    }
}
