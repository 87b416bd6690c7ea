package de.valleza.app

import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.WindowManager
import androidx.camera.view.PreviewView
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun startAction(
    session: CameraSession,
    cameraMode: Boolean,
    scope: CoroutineScope,
    running: MutableState<Boolean>,
    countdown: MutableState<Int?>,
    countdownJob: MutableState<Job?>,
    permitted: MutableState<Boolean>,
    scroll: ScrollState,
    settings: PromptSettings,
    script: Script,
    section: Section,
    preview: PreviewView,
    hookEnabled: MutableState<Boolean>,
    hook: MutableState<VideoLayer>,
    latestHook: State<VideoLayer?>,
    autoSets: MutableState<List<AutoSet>>,
    autoTopic: MutableState<String>,
) {
    // While a recording is being saved, every start or stop request is ignored, so the file write
    // cannot be interrupted.
    if (session.saving) return
    // The checks run in priority order: stop a running recording, then cancel a countdown, then
    // stop plain scrolling. Only when none of these apply does a new run begin.
    if (session.recording) {
        running.value = false
        session.stop()
        return
    }
    if (countdown.value != null) {
        cancelCountdown(countdownJob, countdown)
        return
    }
    if (!cameraMode && running.value) {
        running.value = false
        return
    }
    // In camera mode nothing starts until permission is granted and the session reports ready.
    if (cameraMode && (!permitted.value || !session.ready)) return
    countdownJob.value = scope.launch {
        // The text jumps back to the top only if it is scrolled to the end and is actually
        // scrollable (maxValue > 0).
        if (scroll.value >= scroll.maxValue && scroll.maxValue > 0) scroll.scrollTo(0)
        // With a countdown of 0 or less the loop body never runs, so the start is immediate.
        for (remaining in settings.countdown downTo 1) {
            countdown.value = remaining
            delay(1_000L)
        }
        countdown.value = null
        if (cameraMode) {
            // Without an attached display the rotation is taken as 0.
            val rotation = preview.display?.rotation ?: 0
            // The hook is passed only when enabled and its text is not blank. Even then the value
            // comes from latestHook, so it may still be null.
            val activeHook = if (hookEnabled.value && hook.value.text.isNotBlank()) latestHook.value else null
            // Seitenverhältnis des Bereichs, den der Nutzer im Studio sieht.
            val frameRatio = preview.width.toFloat() / preview.height.coerceAtLeast(1)
            // The first set whose topic matches is used. If none matches, null is passed.
            val activeAutoSet = autoSets.value.firstOrNull { it.topic == autoTopic.value }
            session.start(script, section, rotation, activeHook, frameRatio, activeAutoSet)
        } else {
            running.value = true
        }
    }
}

/** Entweder direkt zurück, oder mit Nachfrage, solange etwas läuft. */
internal fun leave(busy: Boolean, onBack: () -> Unit, confirmExit: MutableState<Boolean>) {
    if (busy) confirmExit.value = true else onBack()
}

/** Startet das Scrollen erst, wenn die Aufnahme tatsächlich läuft. */
@Suppress("DEPRECATION")
private fun DisposableEffectScope.sessionEffect(
    activity: MainActivity,
    session: CameraSession,
    audioTest: MutableState<Boolean>,
    running: MutableState<Boolean>,
    countdownJob: MutableState<Job?>,
    countdown: MutableState<Int?>,
) = run {
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // During an audio test the session starts without setting the text scrolling.
    session.onStarted = { running.value = !audioTest.value }
    session.onFinished = {
        running.value = false
        audioTest.value = false
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
    // Teardown returns the screen to landscape, lets it sleep again, and drops the remote handler.
    // It also cancels any countdown before releasing the session.
    onDispose {
        ScreenStream.release()
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.setRemoteHandler(null)
        cancelCountdown(countdownJob, countdown)
        session.release()
    }
}

/** Beim Weggehen (ON_STOP) Laufendes oder Vorbereitetes stoppen. */
private fun DisposableEffectScope.lifecycleEffect(
    owner: LifecycleOwner,
    session: CameraSession,
    countdownJob: MutableState<Job?>,
    countdown: MutableState<Int?>,
    running: MutableState<Boolean>,
) = run {
    // Leaving the app (ON_STOP) cancels the countdown, stops scrolling and stops the session, so
    // nothing keeps recording in the background.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            cancelCountdown(countdownJob, countdown)
            running.value = false
            session.stop()
        }
    }
    owner.lifecycle.addObserver(observer)
    onDispose { owner.lifecycle.removeObserver(observer) }
}

/** Tasten einer Fernbedienung steuern den Teleprompter. */
private fun remoteSetup(
    activity: MainActivity,
    settings: PromptSettings,
    session: CameraSession,
    store: StudioStore,
    scope: CoroutineScope,
    cameraMode: Boolean,
    running: MutableState<Boolean>,
    countdown: MutableState<Int?>,
    countdownJob: MutableState<Job?>,
    permitted: MutableState<Boolean>,
    scroll: ScrollState,
    script: Script,
    section: Section,
    preview: PreviewView,
    hookEnabled: MutableState<Boolean>,
    hook: MutableState<VideoLayer>,
    latestHook: State<VideoLayer?>,
    autoSets: MutableState<List<AutoSet>>,
    autoTopic: MutableState<String>,
    density: Float,
) {
    // With the remote disabled, any previously set handler is cleared.
    if (!settings.remote) {
        activity.setRemoteHandler(null)
        return
    }
    // The handler returns true for keys it consumes, and false so other keys are handled normally.
    activity.setRemoteHandler { key ->
        when (key) {
            // While recording, space pauses or resumes the recording. Otherwise it only toggles
            // scrolling.
            KeyEvent.KEYCODE_SPACE -> {
                if (session.recording) {
                    session.togglePause()
                } else {
                    running.value = !running.value
                }
                true
            }

            KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                startAction(session, cameraMode, scope, running, countdown, countdownJob, permitted, scroll, settings, script, section, preview, hookEnabled, hook, latestHook, autoSets, autoTopic)
                true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                scope.launch { scrollStepOne(scroll, density) }
                true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                scope.launch { scrollStepTwo(scroll, density) }
                true
            }

            KeyEvent.KEYCODE_VOLUME_UP -> {
                // Each press changes the speed by 4, kept within 4..120. For example, 118 becomes
                // 120.
                store.updateSettings(settings.copy(speed = (settings.speed + 4f).coerceAtMost(120f)))
                true
            }

            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                store.updateSettings(settings.copy(speed = (settings.speed - 4f).coerceAtLeast(4f)))
                true
            }

            else -> false
        }
    }
}

private fun annotatedScript(text: String, settings: PromptSettings): AnnotatedString = buildAnnotatedString {
    val base = when (settings.textColor) {
        "Warm" -> Color(0xFFFFE6B1)
        "Limette" -> Color(0xFFACECF2)
        else -> Color.White
    }
    text.lines().forEach { line ->
        val start = length
        // The "# " marker is stripped from the displayed text. A heading's text offsets therefore
        // differ from the source line by 2.
        append(line.removePrefix("# "))
        append("\n")
        // Überschriften (# ) bekommen eine eigene Farbe statt der gewählten Textfarbe.
        addStyle(SpanStyle(color = if (line.startsWith("# ")) Color(0xFFACECF2) else base), start, length)
        // Headings are bold at 0.6 of the font size. For example, a size of 40 gives 24sp.
        if (line.startsWith("# ")) addStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = (settings.fontSize * 0.6f).sp), start, length)
        // Bracketed spans such as [Pause] are styled only in non-heading lines, where source and
        // displayed offsets match. range.last + 1 turns the inclusive match end into the exclusive
        // end that addStyle expects.
        Regex("""\[[^]]*]""").findAll(line).forEach {
            if (!line.startsWith("# ")) addStyle(
                SpanStyle(color = Color(0xFFFFD28A), fontSize = (settings.fontSize * 0.75f).sp),
                start + it.range.first,
                start + it.range.last + 1
            )
        }
    }
}
