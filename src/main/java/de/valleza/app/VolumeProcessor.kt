/*
 * Media3 audio processor that applies a fixed gain: onConfigure checks the format, then queueInput
 * writes each scaled sample into an output buffer of the same size.
 */
package de.valleza.app

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer

/* Skaliert 16-Bit- und Float-PCM-Samples mit einem festen Verstärkungsfaktor und begrenzt das Ergebnis. */
@UnstableApi
class VolumeProcessor(private val gain: Float) : BaseAudioProcessor() {
    override fun onConfigure(input: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Other encodings throw, and the format is returned unchanged because the size of each
        // sample stays the same.
        if (input.encoding != C.ENCODING_PCM_16BIT && input.encoding != C.ENCODING_PCM_FLOAT)
            throw AudioProcessor.UnhandledAudioFormatException(input)
        return input
    }
    override fun queueInput(input: ByteBuffer) {
        val out = replaceOutputBuffer(input.remaining())
        while (input.hasRemaining()) {
            if (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT)
                // The encoding is checked for each sample, and results are clamped; for example,
                // 30000 × 1.5 = 45000 becomes 32767.
                out.putFloat((input.getFloat() * gain).coerceIn(-1f, 1f))
            else
                out.putShort(((input.getShort() * gain).toInt().coerceIn(-32768, 32767)).toShort())
        }
        // Flipping makes the written samples readable for the next stage.
        out.flip()
    }
}
