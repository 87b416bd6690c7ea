/*
 * Runs one take at a time in a fixed order. bind attaches the preview and video capture to a
 * lifecycle. start opens a persistent recording. CameraX events, delivered on the main executor,
 * then drive the Compose state the screen reads. stop only asks for the Finalize event, which
 * keeps the file as a Take or deletes it. release unbinds the camera.
 */
package de.valleza.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.UUID

/**
 * The camera of the studio: CameraX preview and video capture (with sound) into a take file under
 * store.takeDirectory. A finished recording becomes a Take in the store; while recording, spoken
 * words can become emoji and number layers (autoLayers) through SpeechOverlayCapture and
 * AutomaticOverlayMatcher. Errors land in [failure], which the screen shows and clears.
 */
class CameraSession(private val context: Context, private val store: StudioStore) {
    /**
     * True from start until Finalize; bind keeps the current capture use case while it holds.
     */
    var recording by mutableStateOf(false); private set
    /**
     * Set by stop and cleared on Finalize; start refuses to run while it is set.
     */
    var saving by mutableStateOf(false); private set
    var paused by mutableStateOf(false); private set
    /**
     * False until a bind has finished; start needs the videoCapture that the bind leaves behind.
     */
    var ready by mutableStateOf(false); private set
    /**
     * Recorded milliseconds from CameraX Status events, so paused time is excluded.
     */
    var elapsed by mutableLongStateOf(0L); private set
    var camera by mutableStateOf<Camera?>(null); private set
    var autoLayers by mutableStateOf(emptyList<VideoLayer>()); private set
    var failure by mutableStateOf<String?>(null)
    var emojiEnabled by mutableStateOf(false)
    var numberEnabled by mutableStateOf(false)
    var onStarted: () -> Unit = {}
    var onFinished: (Take?) -> Unit = {}

    /**
     * Binding listeners and recording events run on the main thread, where the Compose state above
     * is written.
     */
    private val executor = ContextCompat.getMainExecutor(context)
    private var provider: ProcessCameraProvider? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var active: Recording? = null
    private var speech: SpeechOverlayCapture? = null
    /**
     * Replaced at each start, so matches never carry over between takes.
     */
    private var matcher = AutomaticOverlayMatcher(emptyList())
    /**
     * clockBase is the wall clock at which recorded time would be zero; pausedAt freezes
     * overlayTime during a pause.
     */
    private var clockBase = 0L
    private var pausedAt = 0L

    /** Milliseconds of recorded time, standing still while paused: the time base of autoLayers. */
    fun overlayTime(): Long = if (!recording) 0L else (if (paused) pausedAt else SystemClock.elapsedRealtime()) - clockBase

    fun hasSpeechCapture() = speech != null

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun bind(owner: LifecycleOwner, preview: PreviewView, front: Boolean, quality: String) {
        ready = false
        runCatching {
            // The provider arrives asynchronously; the outer runCatching covers only the
            // synchronous request.
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                runCatching {
                    val cameras = future.get()
                    val previewCase = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                    // A running (persistent) recording keeps its use case, so switching the lens
                    // does not end the take.
                    val capture = videoCapture?.takeIf { recording } ?: VideoCapture.withOutput(
                        Recorder.Builder().setQualitySelector(
                            QualitySelector.from(
                                when (quality) { "HD" -> Quality.HD; "UHD" -> Quality.UHD; else -> Quality.FHD },
                                FallbackStrategy.lowerQualityOrHigherThan(Quality.SD),
                            ),
                        ).build(),
                    )
                    val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                    // Clears the previous lens's bindings before binding the new selector.
                    cameras.unbindAll()
                    camera = cameras.bindToLifecycle(owner, selector, previewCase, capture)
                    provider = cameras
                    videoCapture = capture
                    ready = true
                }.onFailure(::fail)
            }, executor)
        }.onFailure(::fail)
    }

    private fun fail(error: Throwable) {
        // Uses the cause's message when there is one, else the exception's simple class name.
        failure = "Kamera nicht verfügbar: " + ((error.cause ?: error).localizedMessage ?: error.javaClass.simpleName)
    }

    fun start(script: Script, section: Section, rotation: Int, hook: VideoLayer?, frameRatio: Float, autoSet: AutoSet?) {
        // Needs a finished bind and does nothing while a take is running or still being saved.
        val capture = videoCapture ?: return
        if (recording || saving) return
        // One id names the file, the speech capture and the Take.
        val id = UUID.randomUUID().toString()
        val file = File(store.takeDirectory, "$id.mp4")
        // Without the microphone permission the take has no sound and no speech recognition.
        val audio = granted(Manifest.permission.RECORD_AUDIO)
        autoLayers = emptyList()
        matcher = AutomaticOverlayMatcher(autoSet?.active().orEmpty())
        // Live recognition runs only when an overlay switch is on and the device can recognise
        // German speech on its own; its sound is kept as the take's "Originalton".
        speech = if (audio && (emojiEnabled || numberEnabled) && SpeechOverlayCapture.available(context)) {
            // If preparing speech capture fails, it is discarded and the take records without
            // automatic layers.
            SpeechOverlayCapture(context, id, ::heard) {}.let { capture ->
                runCatching { capture.prepare(); capture }.getOrElse { capture.discard(); null }
            }
        } else null
        try {
            capture.targetRotation = rotation
            // A persistent recording survives rebinding, which lets bind switch lenses during a
            // take.
            active = capture.output.prepareRecording(context, FileOutputOptions.Builder(file).build())
                .apply { if (audio) withAudioEnabled() }
                .asPersistentRecording()
                .start(executor) { handle(it, script, section, id, file, audio, hook, frameRatio) }
            // recording is set right away, but the overlay clock starts only on the Start event.
            recording = true
            elapsed = 0L
        } catch (error: Exception) {
            // A failed start also drops the prepared speech capture.
            speech?.discard(); speech = null
            failure = "Aufnahme konnte nicht starten: ${error.localizedMessage}"
        }
    }

    private fun handle(
        event: VideoRecordEvent, script: Script, section: Section, id: String, file: File,
        audio: Boolean, hook: VideoLayer?, frameRatio: Float,
    ) {
        when (event) {
            is VideoRecordEvent.Start -> {
                // Recorded time starts counting here, not when start was called.
                clockBase = SystemClock.elapsedRealtime()
                // Speech starts only once the recording is running, so its timestamps share
                // clockBase.
                speech?.let { capture -> runCatching { capture.start() }.onFailure { capture.discard(); speech = null } }
                onStarted()
            }
            is VideoRecordEvent.Pause -> { pausedAt = SystemClock.elapsedRealtime(); paused = true }
            is VideoRecordEvent.Resume -> { clockBase += SystemClock.elapsedRealtime() - pausedAt; paused = false }
            is VideoRecordEvent.Finalize -> {
                recording = false
                paused = false
                active = null
                // A sound failure from speech capture is still reported, even when the video is
                // kept.
                speech?.let { capture -> capture.finish(); capture.audioFailure?.let { failure = it } }
                speech = null
                // Nanoseconds to milliseconds.
                val duration = event.recordingStats.recordedDurationNanos / 1_000_000
                // These errors still leave a playable file behind.
                val kept = file.length() > 0 && event.error in setOf(
                    VideoRecordEvent.Finalize.ERROR_NONE, VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE,
                    VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE, VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED,
                    VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED,
                )
                val take = if (kept) Take(
                    id, script.id, script.title, file.name, section.text, duration, section = section.title,
                    hasAudio = audio, renderPending = hook != null,
                ) else null
                if (take != null) {
                    // The hook and the automatic layers go into the take's edit project; the hook
                    // is moved from the preview's frame into the recorded one.
                    val info = videoCapture?.resolutionInfo
                    // Width over height of the stored frame, swapped when rotated a quarter turn:
                    // 1920×1080 at 90° gives 0.5625. Without resolution info the preview's ratio
                    // is used.
                    val sourceRatio = info?.let { if (it.rotationDegrees % 180 == 0) it.resolution.width.toFloat() / it.resolution.height else it.resolution.height.toFloat() / it.resolution.width } ?: frameRatio
                    val layers = listOfNotNull(hook?.let { hookInRecordedFrame(it, frameRatio, sourceRatio) }) + autoLayers
                    // An edit project is written only when there are layers, with its end at the
                    // recorded duration.
                    if (layers.isNotEmpty()) EditProject(end = duration, layers = layers).save(context, take)
                    store.addTake(take)
                } else {
                    // A failed take leaves no file behind.
                    file.delete()
                    failure = "Aufnahme fehlgeschlagen (Fehler ${event.error})"
                }
                saving = false
                // Called with null when the take failed.
                onFinished(take)
            }
            is VideoRecordEvent.Status -> elapsed = event.recordingStats.recordedDurationNanos / 1_000_000
        }
    }

    /** Recognised speech becomes layers: a new key adds one, a changed number updates its text. */
    private fun heard(text: String, final: Boolean) {
        // One timestamp for all matches from this result.
        val time = overlayTime()
        matcher.accept(text, time, emojiEnabled, numberEnabled).forEach { match ->
            val layer = if (match.number) {
                // Number layers sit low in the frame for 3 s; emoji layers sit upper right for 2.2
                // s.
                VideoLayer(match.key, text = match.text, y = .72f, width = .7f, start = time, end = time + 3_000, outlineWidth = .08f, fontScale = 1.6f, animation = "pop")
            } else {
                VideoLayer(match.key, match.assetId, match.text, x = .78f, y = .3f, width = .2f, start = time, end = time + 2_200, animation = "pop")
            }
            // A key already placed only gets its new text and keeps its timing, so later results
            // for the same words update one layer.
            autoLayers = if (autoLayers.any { it.id == match.key }) autoLayers.map { if (it.id == match.key) it.copy(text = match.text) else it }
            else autoLayers + layer
        }
        // A final result closes the segment in the matcher.
        if (final) matcher.nextSegment()
    }

    /** Stops the take; it counts as saving until CameraX has finalized the file. */
    fun stop() {
        val take = active ?: return
        saving = true
        // The Recording stays in active until Finalize clears it.
        take.stop()
    }

    fun togglePause() {
        val take = active ?: return
        if (paused) take.resume() else take.pause()
        // paused flips only on the CameraX event, so here it still holds the old value and !paused
        // is the new one.
        speech?.paused = !paused
    }

    /** Ends a running take (it is still saved) and frees the camera. */
    fun release() {
        // The stopped take still finalizes and is saved through handle.
        active?.stop()
        provider?.unbindAll()
        camera = null
        ready = false
    }
}
