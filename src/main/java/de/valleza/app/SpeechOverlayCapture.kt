/*
 * Records microphone audio as 16 kHz mono 16-bit PCM into a WAV file in the media library, and
 * feeds the same samples to an on-device speech recognizer through a pipe. Call prepare first,
 * then start. The reader thread writes samples to disk, updates duration and amplitude, and offers
 * copies to a bounded queue. A writer thread drains that queue into the pipe the recognizer reads.
 * Each recognizer session ends after a result or error and is restarted on the main handler. The
 * shared flag alive gates every thread loop and callback, and finish clears it, patches the header
 * and writes a JSON sidecar.
 */
package de.valleza.app

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.io.writeText
import kotlin.math.abs
import org.json.JSONObject

/**
 * result receives recognized text with true for final results and false for debounced partials;
 * status receives user-facing messages.
 */
class SpeechOverlayCapture(
    private val context: Context,
    private val id: String,
    private val result: (String, Boolean) -> Unit,
    private val status: (String) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private val alive = AtomicBoolean(false)
    /**
     * Holds up to 80 chunks of at most 2048 bytes, about 5 s of audio at 32000 bytes per second,
     * between the reader and the recognition feed.
     */
    private val queue = ArrayBlockingQueue<ByteArray>(80)
    private val library = MediaLibrary(context)
    /**
     * The same "capture-$id" stem names the asset id in finish and the JSON file that discard
     * deletes.
     */
    private val file = File(library.directory, "capture-$id.wav")
    private var recorder: AudioRecord? = null
    private var recognizer: SpeechRecognizer? = null
    private var writer: Thread? = null
    private var reader: Thread? = null
    private var partialTask: Runnable? = null
    private var pipe: ParcelFileDescriptor.AutoCloseOutputStream? = null
    private var pipeInput: ParcelFileDescriptor? = null
    /**
     * Counts consecutive non-benign recognizer errors; only onResults resets it.
     */
    private var restarts = 0
    private var lastPartial = ""
    private var recordingCallback: AudioManager.AudioRecordingCallback? = null
    /**
     * Once set, beginRecognition refuses to start new sessions, but disk recording continues.
     */
    private var recognitionDisabled = false
    /**
     * Written from the reader thread or the recording callback, so it is volatile for callers
     * polling it.
     */
    @Volatile var audioFailure: String? = null
        private set
    @Volatile var duration = 0L
        private set
    /**
     * While true, the reader drops every chunk it reads, so paused time is missing from the file,
     * duration and the recognizer feed.
     */
    @Volatile var paused = false
    @Volatile var amplitude = 0f
        private set

    fun prepare() {
        // A non-positive value is an error code meaning this format cannot be captured.
        val minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minimum <= 0) error("Gemeinsame Tonaufnahme wird nicht unterstützt.")
        // The buffer is four times the minimum but never below 8192 bytes, e.g. a minimum of 1280
        // gives 8192.
        recorder = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minimum * 4, 8192))
            .build()
        check(recorder?.state == AudioRecord.STATE_INITIALIZED) { "Mikrofon konnte nicht vorbereitet werden." }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val callback = object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                    // Another app took the microphone away from this recorder
                    val own = configs.any {
                        // Matches configurations to this recorder by audio session id.
                        it.clientAudioSessionId == recorder?.audioSessionId && it.isClientSilenced
                    }
                    if (own) {
                        recognitionDisabled = true
                        audioFailure = "Mikrofon wurde vom System stummgeschaltet"
                        closeRecognizer()
                        status("Mikrofon-Konflikt erkannt. Sprache deaktiviert; bitte Ton der Aufnahme prüfen.")
                    }
                }
            }
            recorder?.registerAudioRecordingCallback(context.mainExecutor, callback)
            recordingCallback = callback
        }
        file.parentFile?.mkdirs()
        // Reserve room for the WAV header, which is written once the length is known
        RandomAccessFile(file, "rw").use {
            // Truncating first discards any earlier capture with the same id before the 44
            // placeholder bytes are written.
            it.setLength(0)
            it.write(ByteArray(44))
        }
    }

    fun start() {
        val capture = checkNotNull(recorder) { "Mikrofon fehlt" }
        capture.startRecording()
        check(capture.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            "Mikrofon konnte nicht gestartet werden."
        }
        // Must be set before the threads start, or their loops would exit immediately.
        alive.set(true)
        reader = thread(name = "cue-shared-audio") {
            var written = 0L
            try {
                RandomAccessFile(file, "rw").use { output ->
                    output.seek(44)
                    // This buffer is reused for every read, which is why the queue receives a
                    // copy.
                    val buffer = ByteArray(2048)
                    while (alive.get()) {
                        val read = capture.read(buffer, 0, buffer.size)
                        // A negative count is an AudioRecord error code; throwing ends the loop
                        // and goes to the catch below.
                        if (read < 0) error("Tonaufnahme unterbrochen ($read)")
                        if (read == 0 || paused) continue
                        output.write(buffer, 0, read)
                        written += read
                        // Milliseconds from bytes at 2 bytes per sample, e.g. 48000 bytes gives
                        // 48000 * 1000 / 32000 = 1500 ms.
                        duration = written * 1000 / (RATE * 2)
                        var peak = 0
                        // Samples are little-endian: the low byte is masked, and the high byte
                        // keeps its sign through shl. For example 0x00, 0x80 gives -32768, so
                        // amplitude becomes 1.0. Stopping at read - 1 keeps index + 1 in range for
                        // an odd count.
                        for (index in 0 until read - 1 step 2) {
                            val sample = ((buffer[index].toInt() and 0xff) or
                                (buffer[index + 1].toInt() shl 8)).toShort().toInt()
                            peak = maxOf(peak, abs(sample))
                        }
                        amplitude = peak / 32768f
                        // offer never blocks, so a slow recognizer loses chunks instead of
                        // stalling disk writes.
                        queue.offer(buffer.copyOf(read))
                    }
                }
            } catch (error: Exception) {
                // Errors raised after finish cleared alive, such as the read failing once the
                // recorder stops, are not reported.
                if (alive.get()) {
                    audioFailure = error.localizedMessage ?: "Tonaufnahme unterbrochen"
                    handler.post { status("Tonaufnahme unterbrochen. Bitte Aufnahme beenden.") }
                }
            } finally {
                // The header gets the final byte count however the loop ends.
                writeHeader(file, written)
            }
        }
        beginRecognition()
    }

    private fun beginRecognition() {
        // The pipe-based audio source extras are only used from API 33, so older devices silently
        // record without recognition.
        if (!alive.get() || recognitionDisabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        closeRecognizer()
        // Audio buffered while no session was running is dropped, so each new session starts with
        // fresh audio.
        queue.clear()
        try {
            val descriptors = ParcelFileDescriptor.createPipe()
            pipeInput = descriptors[0]
            val output = ParcelFileDescriptor.AutoCloseOutputStream(descriptors[1])
            pipe = output
            writer = thread(name = "cue-recognition-feed") {
                try {
                    // closeRecognizer nulls pipe and a new session replaces it, so this identity
                    // check makes an old writer exit.
                    while (alive.get() && pipe === output) {
                        // The timeout lets the loop recheck its condition. A write to a closed
                        // pipe throws, which quietly ends the thread.
                        val buffer = queue.poll(250, TimeUnit.MILLISECONDS) ?: continue
                        output.write(buffer)
                    }
                } catch (_: Exception) {
                }
            }
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context).apply {
                setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) = status("Sprache aktiv · lokal")
                    override fun onBeginningOfSpeech() = Unit
                    override fun onRmsChanged(rms: Float) = Unit
                    override fun onBufferReceived(buffer: ByteArray?) = Unit
                    override fun onEndOfSpeech() = Unit
                    override fun onError(error: Int) {
                        if (!alive.get()) return
                        // No-match and speech timeout count as the end of an utterance: an empty
                        // final result and a quick restart. Other errors count toward the retry
                        // limit.
                        if (error != SpeechRecognizer.ERROR_NO_MATCH &&
                            error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                            restarts++
                            if (restarts < 3) {
                                status("Spracherkennung startet erneut …")
                                restart(800)
                            } else {
                                status("Sprache nicht verfügbar (Code $error). Tonaufnahme läuft weiter.")
                                closeRecognizer()
                            }
                            return
                        }
                        result("", true)
                        restart()
                    }
                    override fun onResults(confidence: Bundle?) {
                        // Cancels any pending partial so it cannot arrive after this final text.
                        partialTask?.let { handler.removeCallbacks(it) }
                        // While paused, the final text is dropped but the session is still
                        // restarted.
                        if (alive.get() && !paused) result(
                            confidence?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty(),
                            true
                        )
                        restarts = 0
                        restart()
                    }
                    override fun onPartialResults(partial: Bundle?) {
                        val text = partial?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                        // Duplicate partials are ignored; restart clears lastPartial so the next
                        // session's first partial always passes.
                        if (text == lastPartial) return
                        lastPartial = text
                        partialTask?.let(handler::removeCallbacks)
                        // Debounces partials: only the latest text within 450 ms reaches result.
                        partialTask = Runnable { if (alive.get() && !paused) result(text, false) }
                        handler.postDelayed(partialTask!!, 450)
                    }
                    override fun onEvent(eventType: Int, params: Bundle?) = Unit
                })
                startListening(
                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
                        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, descriptors[0])
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, RATE)
                )
            }
        } catch (_: Exception) {
            status("Lokale Spracherkennung nicht verfügbar. Tonaufnahme läuft weiter.")
            closeRecognizer()
        }
    }

    /**
     * Runs on the main handler and rechecks alive, since finish may have run during the delay.
     */
    private fun restart(delay: Long = 150) {
        handler.postDelayed({
            if (alive.get()) {
                lastPartial = ""
                beginRecognition()
            }
        }, delay)
    }

    private fun closeRecognizer() {
        recognizer?.destroy()
        recognizer = null
        val output = pipe
        // pipe is cleared before closing so the writer's identity check fails. interrupt below
        // breaks its poll, and close failures are ignored.
        pipe = null
        runCatching { output?.close() }
        runCatching { pipeInput?.close() }
        pipeInput = null
        writer?.interrupt()
        writer = null
        partialTask?.let(handler::removeCallbacks)
        partialTask = null
    }

    fun finish(): StudioAsset? {
        // Clearing alive first silences reader errors and makes recognizer callbacks return early.
        alive.set(false)
        // Drops pending restarts and partial deliveries, as well as any queued status posts.
        handler.removeCallbacksAndMessages(null)
        closeRecognizer()
        // Stopping unblocks the reader's read; the join then waits up to 2 s for it to write the
        // header.
        runCatching { recorder?.stop() }
        reader?.join(2000)
        recordingCallback?.let { callback ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                runCatching { recorder?.unregisterAudioRecordingCallback(callback) }
            }
        }
        recorder?.release()
        recorder = null
        // A file of only the 44-byte header holds no audio, so it is removed and no asset is
        // returned.
        if (file.length() <= 44) {
            file.delete()
            return null
        }
        val asset = StudioAsset("capture-$id", "Originalton", file.name, "audio/wav", "Aufnahmeton")
        val directory = library.directory
        // A JSON sidecar named after the asset id describes the WAV file next to it in the library
        // directory.
        File(directory, "${asset.id}.json")
            .writeText(
                JSONObject()
                    .put("id", asset.id)
                    .put("name", asset.name)
                    .put("fileName", file.name)
                    .put("mime", asset.mime)
                    .put("folder", asset.folder)
                    .toString()
            )
        return asset
    }

    fun discard() {
        // finish runs first so all threads are stopped before the files are deleted.
        finish()
        file.delete()
        File(library.directory, "capture-$id.json").delete()
    }

    companion object {
        const val RATE = 16000
        fun available(context: Context) =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        // 16 kHz mono 16-bit PCM header for a data chunk of the given size
        fun writeHeader(file: File, length: Long) {
            // Does nothing if the file was already deleted.
            if (!file.exists()) return
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                // The RIFF size is 36 header bytes after this field plus the data length.
                put("RIFF".toByteArray()); putInt((36 + length).toInt()); put("WAVEfmt ".toByteArray())
                // fmt chunk: 16 bytes, PCM format 1, one channel, RATE, and a byte rate of RATE *
                // 2 = 32000.
                putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(RATE * 2)
                putShort(2); putShort(16); put("data".toByteArray()); putInt(length.toInt())
            }.array()
            // A fresh RandomAccessFile starts at offset 0, so only the placeholder bytes are
            // overwritten and the audio data stays intact.
            RandomAccessFile(file, "rw").use { it.write(header) }
        }
    }
}
