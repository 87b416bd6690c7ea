/*
 * Applies a fixed gain and a linear fade-in and fade-out envelope to 16-bit or float PCM audio in
 * a Media3 processing chain. onConfigure accepts only those two encodings and passes the format
 * through unchanged. queueInput scales every sample by gain times the envelope, timing each frame
 * with a counter that onFlush resets to zero.
 */
package de.valleza.app

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import kotlin.math.min

@OptIn(UnstableApi::class)
class FadeVolumeProcessor(
    private val gain: Float,
    private val durationMs: Long,
    private val fadeInMs: Long,
    private val fadeOutMs: Long,
    private val offsetMs: Long = 0
) : BaseAudioProcessor() {
    /**
     * Count of frames processed since the last flush, where one frame holds one sample per
     * channel; it turns into a playback time for the envelope.
     */
    private var frame = 0L
    override fun onConfigure(input: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (input.encoding != C.ENCODING_PCM_16BIT && input.encoding != C.ENCODING_PCM_FLOAT) {
            throw AudioProcessor.UnhandledAudioFormatException(input)
        }
        return input
    }

    override fun onFlush() { frame = 0 }
    override fun queueInput(input: ByteBuffer) {
        val output = replaceOutputBuffer(input.remaining())
        while (input.hasRemaining()) {
            // Integer math gives whole milliseconds: at 48000 Hz, frame 24000 gives 500 ms plus
            // offsetMs.
            val timeMs = offsetMs + frame * 1000 / inputAudioFormat.sampleRate
            val fadeIn = if (fadeInMs > 0) (timeMs.toFloat() / fadeInMs).coerceIn(0f, 1f) else 1f
            // With durationMs 10000 and fadeOutMs 2000, a time of 9000 ms gives 0.5, and 10000 ms
            // or later gives 0.
            val fadeOut = if (fadeOutMs > 0) ((durationMs - timeMs).toFloat() / fadeOutMs).coerceIn(0f, 1f) else 1f
            // The smaller factor wins, so overlapping fades never raise the level above either
            // ramp.
            val envelope = min(fadeIn, fadeOut)
            for (channel in 0 until inputAudioFormat.channelCount) {
                if (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT) {
                    output.putFloat((input.getFloat() * gain * envelope).coerceIn(-1f, 1f))
                } else {
                    // A short times a float is a float; toInt truncates, then clamping stops
                    // overflow, so 20000 at gain 2 becomes 32767 instead of wrapping.
                    output.putShort((input.getShort() * gain * envelope).toInt().coerceIn(-32768, 32767).toShort())
                }
            }
            frame += 1
        }
        // Flipping makes the written samples readable as the processor's output.
        output.flip()
    }
}
