/*
 * Runs a recording studio screen that shows the script in a scrolling reading panel, laid over a
 * live camera preview in camera mode or alone otherwise. StudioScreen creates every piece of state
 * as a MutableState object and hands the same objects to top-level helpers (startAction,
 * cancelCountdown, resetPrompt, remoteSetup and the effect builders), so the on-screen buttons,
 * remote keys and lifecycle events all read and change one shared state. A start runs a countdown
 * coroutine that ends by calling session.start in camera mode or by setting running, which a frame
 * loop turns into auto-scrolling. The session's onStarted and onFinished callbacks tie scrolling
 * to the take and open the review of a saved take. A settings sheet, an overlay dialog and error
 * and exit dialogs are drawn over the content while their flags are set.
 */
package de.valleza.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.FlipCameraAndroid
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material.icons.rounded.Height
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.OpenWith
import androidx.compose.material.icons.rounded.UnfoldMore
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Builds the whole studio from the script, the store and cameraMode. With cameraMode false there
 * is no preview, no permission prompt and no camera bind, and Start only counts down and then
 * scrolls the text. Every flag created here lives only as long as this composition, apart from the
 * saveable panel offsets.
 */
@Composable
fun StudioScreen(
    script: Script,
    store: StudioStore,
    cameraMode: Boolean,
    onBack: () -> Unit,
    onReview: (Take) -> Unit,
) {
    val context = LocalContext.current
    // The cast throws a ClassCastException in any other host activity. The screen needs
    // MainActivity for remoteHandler, the window flags and requestedOrientation.
    val activity = context as MainActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // This is keyed on script.id, so opening another script reloads its own hook instead of
    // keeping the previous layer. hookEnabled likewise starts true only when the script's stored
    // swipeHook text is not blank.
    val hookState = remember(script.id) { mutableStateOf(loadSwipeHook(context, script)) }
    var hook by hookState
    val hookEnabledState = remember(script.id) {
        mutableStateOf(script.swipeHook.isNotBlank())
    }
    var hookEnabled by hookEnabledState
    val hookLibrary = remember { MediaLibrary(context) }
    // Always holds the latest hook, so long-lived callbacks passed on to remoteSetup read the
    // current value rather than the one from the composition that created them.
    val currentHook = rememberUpdatedState(hook)
    // This debounces saving. Each change of hook restarts the effect and cancels the pending
    // delay. For example, five keystrokes 100 ms apart cause a single saveSwipeHook call, 400 ms
    // after the last one.
    LaunchedEffect(hook) {
        delay(400)
        saveSwipeHook(context, script, hook)
    }
    // The session is remembered without a key, so one CameraSession serves the whole visit.
    // sessionEffect releases it when the screen leaves the composition.
    val session = remember { CameraSession(context, store) }
    val automaticOverlayLibrary = remember { AutomaticOverlayLibrary(context) }
    val automaticOverlaySetsState = remember {
        mutableStateOf(automaticOverlayLibrary.load())
    }
    var automaticOverlaySets by automaticOverlaySetsState
    // The chosen overlay topic lives in the "auto-overlays" preferences under "topic". It falls
    // back to "energy" when no value is stored.
    val automaticOverlayPrefs = remember {
        activity.getSharedPreferences("auto-overlays", Context.MODE_PRIVATE)
    }
    val autoOverlayTopicState = remember {
        mutableStateOf(
            automaticOverlayPrefs.getString("topic", "energy") ?: "energy",
        )
    }
    var autoOverlayTopic by autoOverlayTopicState
    val showAutoOverlayDialogState = remember { mutableStateOf(false) }
    var showAutoOverlayDialog by showAutoOverlayDialogState
    var autoOverlayStatus by remember { mutableStateOf("") }
    var isRefreshingAutoOverlays by remember { mutableStateOf(false) }
    val speechOverlaysAvailable = remember {
        SpeechOverlayCapture.available(context)
    }
    // The collections refresh every time the dialog opens, but only when store.teamUserId is set.
    // On success the sets are replaced and hookLibrary is reloaded. On failure the sets loaded
    // earlier stay in use and the status shows the error message. finally clears the busy flag in
    // both cases.
    LaunchedEffect(showAutoOverlayDialog) {
        if (showAutoOverlayDialog && store.teamUserId.isNotBlank()) {
            isRefreshingAutoOverlays = true
            try {
                automaticOverlaySets = automaticOverlayLibrary.sync()
                hookLibrary.reload()
                autoOverlayStatus = "Sammlungen aktuell"
            } catch (error: Exception) {
                autoOverlayStatus =
                    "Gespeicherte Sammlung aktiv. Aktualisierung nicht möglich: ${error.localizedMessage}"
            } finally {
                isRefreshingAutoOverlays = false
            }
        }
    }
    // While a take records, the overlay clock is copied from session.overlayTime about every 16
    // ms, roughly once per frame. The recording auto layers are drawn at this time. The loop ends
    // once session.recording reads false.
    val overlayTimeState = remember { mutableLongStateOf(0L) }
    var overlayTime by overlayTimeState
    LaunchedEffect(session.recording) {
        while (session.recording) {
            overlayTime = session.overlayTime()
            delay(16)
        }
    }
    // One PreviewView instance is kept for the screen. It is reused by AndroidView and bound by
    // session.bind, and startAction reads its display rotation and its size. COMPATIBLE mode makes
    // CameraX render into a TextureView, and FILL_CENTER crops the image to fill the view.
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // Both camera and microphone must already be granted for the initial value to be true. The
    // launcher callback below recomputes it from the request result, where a missing entry counts
    // as denied because only an explicit true passes.
    val permissionsGrantedState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    var permissionsGranted by permissionsGrantedState
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        permissionsGranted =
            results[Manifest.permission.CAMERA] == true &&
                results[Manifest.permission.RECORD_AUDIO] == true
    }
    var settingsOpen by remember { mutableStateOf(false) }
    // -1 selects the whole script. Any other index is clamped into the section list, so index 4
    // with three sections shows the third section.
    var sectionIndex by remember { mutableIntStateOf(-1) }
    val runningState = remember { mutableStateOf(false) }
    var running by runningState
    // countdown is null when no countdown runs and otherwise holds the seconds left. countdownJob
    // keeps the coroutine so any stop path can cancel it.
    val countdownState = remember { mutableStateOf<Int?>(null) }
    val countdown by countdownState
    val countdownJobState = remember { mutableStateOf<Job?>(null) }
    val confirmExitState = remember { mutableStateOf(false) }
    var confirmExit by confirmExitState
    val audioTestState = remember { mutableStateOf(false) }
    var audioTest by audioTestState
    var zoom by remember { mutableFloatStateOf(1f) }
    var exposure by remember { mutableFloatStateOf(0f) }
    // These are pixel offsets of the reading panel from its top-centre position. rememberSaveable
    // keeps them across configuration changes such as rotation.
    val promptXState = rememberSaveable { mutableFloatStateOf(0f) }
    var promptX by promptXState
    val promptYState = rememberSaveable { mutableFloatStateOf(0f) }
    var promptY by promptYState
    val settings = store.settings
    val sections = remember(script.text) { ScriptTools.sections(script.text) }
    val section = if (sectionIndex == -1) {
        Section("Gesamtes Skript", script.text)
    } else {
        sections[sectionIndex.coerceIn(0, sections.lastIndex)]
    }
    // The styled text is rebuilt only when the section text, the font size or the text colour
    // changes. Line spacing and opacity are applied later by Text and the panel, not here.
    val formattedScript = remember(
        section.text,
        settings.fontSize,
        settings.textColor,
    ) {
        annotatedScript(section.text, settings)
    }
    val scrollState = rememberScrollState()
    val density = LocalDensity.current.density
    // busy covers a countdown, a recording or a save. It drives the exit confirmation, the
    // orientation lock and the disabled controls. Scrolling without camera (running alone) is not
    // busy, so Back leaves at once.
    val busy = session.recording || session.saving ||
        countdown != null
    val configuration = LocalConfiguration.current
    // A square screen counts as landscape, which narrows the panel in camera mode.
    val portrait = configuration.screenHeightDp > configuration.screenWidthDp

    // These wrappers bind the shared top-level helpers to this composition's state objects.
    fun leave() = leave(busy, onBack, confirmExitState)

    fun cancelCountdown() = cancelCountdown(countdownJobState, countdownState)

    fun resetPrompt() = resetPrompt(scope, runningState, scrollState)
    BackHandler { leave() }
    // Choosing a section stops scrolling and rewinds to the top. The effect also runs once on
    // first composition.
    LaunchedEffect(sectionIndex) {
        resetPrompt()
    }
    // The camera is rebound whenever permission, facing, quality or mode change. Nothing binds
    // until both permissions are granted, and nothing binds without camera mode.
    LaunchedEffect(permissionsGranted, settings.frontCamera, settings.quality, cameraMode) {
        if (cameraMode && permissionsGranted) {
            session.bind(lifecycleOwner, previewView, settings.frontCamera, settings.quality)
        }
    }
    // Scrolling follows pause and resume during a take. A pause stops it, and a resume restarts it
    // unless the microphone test is on.
    LaunchedEffect(session.paused) {
        if (session.recording) {
            running = !session.paused && !audioTest
        }
    }
    // The slider values return to 1× zoom and 0 exposure each time session.ready changes.
    LaunchedEffect(session.ready) {
        zoom = 1f
        exposure = 0f
    }
    // The microphone test takes at most five seconds. This effect relaunches on every change of
    // elapsed and stops the session once 5000 ms are reached while recording.
    LaunchedEffect(audioTest, session.elapsed) {
        if (audioTest && session.recording && session.elapsed >= 5_000L) {
            session.stop()
        }
    }
    // Auto-scroll moves speed × density × seconds pixels per frame, so speed is in dp per second.
    // For example, speed 40 at density 2.75 over a 16.7 ms frame gives about 1.84 px. The 0.05 s
    // cap makes a 200 ms stall scroll like 50 ms instead of jumping. Step mode never starts the
    // loop. When the text fits (maxValue 0), scrolling never ends by itself.
    LaunchedEffect(running, settings.speed, settings.stepMode) {
        if (!running || settings.stepMode) return@LaunchedEffect
        var previousFrame = withFrameNanos { it }
        while (running) {
            val frameTime = withFrameNanos { it }
            val seconds = ((frameTime - previousFrame) / 1_000_000_000.0)
                .coerceAtMost(.05)
            scrollState.scrollBy((settings.speed * density * seconds).toFloat())
            previousFrame = frameTime
            if (
                scrollState.maxValue > 0 &&
                scrollState.value >= scrollState.maxValue
            ) {
                running = false
                break
            }
        }
    }
    // Leaving the screen unlocks the orientation, cancels a countdown and stops scrolling. A
    // running recording is stopped here only when it is a microphone test.
    DisposableEffect(Unit) {
        onDispose {
            activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            cancelCountdown()
            running = false
            if (audioTest && session.recording) session.stop()
            audioTest = false
        }
    }
    // Lock the current orientation while a take is counting down, recording or saving.
    LaunchedEffect(busy) {
        activity.requestedOrientation = if (busy) {
            ActivityInfo.SCREEN_ORIENTATION_LOCKED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
    // When the activity stops, a running take is stopped, so recording never goes on in the
    // background.
    DisposableEffect(lifecycleOwner) {
        lifecycleEffect(lifecycleOwner, session, countdownJobState, countdownState, runningState)
    }
    // Keeps the screen on, follows the session's start and end (a finished take opens its review)
    // and releases the camera on leaving.
    DisposableEffect(Unit) {
        sessionEffect(activity, session, audioTestState, runningState, countdownJobState, countdownState, onReview)
    }
    // Runs after every successful composition and hands the current state and callbacks to
    // remoteSetup.
    SideEffect {
        // remoteSetup runs after every composition, so the key handler's captured settings,
        // section and cameraMode match the latest frame. It clears the handler whenever the remote
        // setting is off.
        remoteSetup(
            activity, settings, session, store, scope, cameraMode, runningState, countdownState,
            countdownJobState, permissionsGrantedState, scrollState, script, section, previewView,
            hookEnabledState, hookState, currentHook, automaticOverlaySetsState, autoOverlayTopicState, density,
        )
    }

    // The surface paints black and makes white the default content colour for everything inside.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black,
        contentColor = Color.White,
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The content is placed first, so the button row composed after it is drawn on top at
            // the bottom.
            StudioScreenContent(
                cameraMode, previewView, session, hookLibrary, busy, hookState, hookEnabledState, settings,
                density, portrait, promptXState, promptYState, store, permissionsGrantedState, permissions,
                context, overlayTimeState, scrollState, formattedScript, showAutoOverlayDialogState,
                audioTestState, countdownState,
            )
            // Scrolls sideways where the four buttons are wider than a portrait phone.
            Row(
                Modifier.align(Alignment.BottomCenter).padding(16.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Back goes through leave, so a busy studio asks for confirmation instead of
                // leaving.
                TextButton({ leave() }) { Text("Zurück") }
                TextButton({ settingsOpen = true }) { Text("Einstellungen") }
                // The overlay dialog cannot open during a countdown, recording or save.
                TextButton({ showAutoOverlayDialog = true }, enabled = !busy) { Text("Einblendungen") }
                // Stops a take, a countdown or the scrolling; otherwise starts the countdown and then
                // the take (or, without camera, the scrolling).
                TextButton({
                    startAction(
                        session, cameraMode, scope, runningState, countdownState, countdownJobState,
                        permissionsGrantedState, scrollState, settings, script, section, previewView,
                        hookEnabledState, hookState, currentHook, automaticOverlaySetsState, autoOverlayTopicState,
                    )
                }) { Text(if (running || busy) "Stopp" else "Start") }
            }
        }
    }
    // Closing the dialog also switches both overlay kinds off on devices without live speech
    // recognition, so a take never starts with them on there.
    if (showAutoOverlayDialog) {
        CueDialog(
            {
                if (!speechOverlaysAvailable) {
                    session.emojiEnabled = false
                    session.numberEnabled = false
                }
                showAutoOverlayDialog = false
            },
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Einblendungen",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // Done is disabled while the refresh runs. Closing the dialog changes the effect
                // key and would cancel the running sync.
                TextButton(
                    onClick = {
                        if (!speechOverlaysAvailable) {
                            session.emojiEnabled = false
                            session.numberEnabled = false
                        }
                        showAutoOverlayDialog = false
                    },
                    enabled = !isRefreshingAutoOverlays,
                ) { Text("Fertig") }
            }
            Text(
                "Beta · Vor der Aufnahme einschalten, währenddessen jederzeit ausschalten. Im Editor bearbeitbar.",
                color = Muted,
                fontSize = 12.sp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The topic is kept both in state and in the preferences, and apply writes the
                // preferences asynchronously. startAction later picks the first overlay set whose
                // topic equals this key.
                listOf("energy" to "Nordwerk Strom", "tricoma" to "Nordwerk").forEach { (key, label) ->
                    FilterChip(
                        selected = autoOverlayTopic == key,
                        onClick = {
                            autoOverlayTopic = key
                            automaticOverlayPrefs.edit()
                                .putString("topic", key).apply()
                        },
                        label = { Text(label) },
                    )
                }
            }
            // Both switches write straight to the session's flags, and the session reads them
            // while a take records.
            SettingSwitch(
                "Emojis & Bilder",
                "Passend zu den Schlagwörtern deiner Sammlung",
                session.emojiEnabled,
            ) { session.emojiEnabled = it }
            SettingSwitch(
                "Zahlen hervorheben",
                "Zum Beispiel 50 kW, 10 kWh oder 25 €",
                session.numberEnabled,
            ) { session.numberEnabled = it }
            // This warning appears only when SpeechOverlayCapture reports it unavailable.
            // Recording itself is not blocked.
            if (!speechOverlaysAvailable) {
                Text(
                    "Live-Erkennung nicht verfügbar. Benötigt Android 13+ mit deutschem Offline-Sprachmodell. Normale Aufnahme weiterhin möglich.",
                    color = Coral,
                    fontSize = 12.sp,
                )
            }
            // The status line shows the sync progress, then the last sync result. It shows the
            // default-library text while that result is blank, for example when no team user is
            // set.
            Text(
                text = if (isRefreshingAutoOverlays) {
                    "Sammlungen werden aktualisiert …"
                } else {
                    autoOverlayStatus.ifBlank { "Standardbibliothek auf diesem Gerät" }
                },
                color = Muted,
                fontSize = 12.sp,
            )
            Text(
                "Erkennung kann verzögert reagieren. Bitte Zahlen vor dem Hochladen prüfen.",
                color = Muted,
                fontSize = 12.sp,
            )
        }
    }
    // The tab index is remembered inside the sheet content, so it returns to the first tab each
    // time the sheet reopens.
    if (settingsOpen) {
        CueSheet(
            { settingsOpen = false },
            Panel.copy(alpha = .9f),
            Color.Transparent,
        ) {
            var tab by remember { mutableIntStateOf(0) }
            Column(
                Modifier.fillMaxWidth().height(310.dp),
            ) {
                ScrollableTabRow(
                    selectedTabIndex = tab,
                    containerColor = Color.Transparent,
                    edgePadding = 8.dp,
                ) {
                    listOf("Text", "Kamera", "Aufnahme", "Spiegeln", "Hook").forEachIndexed { index, text ->
                        Tab(
                            selected = tab == index,
                            onClick = { tab = index },
                            text = { Text(text) },
                        )
                    }
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    when (tab) {
                        0 -> {
                            // Every slider writes a copy of the settings through
                            // store.updateSettings, and the new values arrive through
                            // store.settings on recomposition. Font size runs from 18 to 64 sp.
                            SettingSlider(
                                "Schriftgröße",
                                settings.fontSize,
                                18f..64f,
                                "${settings.fontSize.toInt()} sp",
                            ) { store.updateSettings(settings.copy(fontSize = it)) }
                            // The line-spacing factor runs from 1.1 to 2 and multiplies the font
                            // size for the line height. Its label shows the raw float.
                            SettingSlider(
                                "Zeilenabstand",
                                settings.lineSpacing,
                                1.1f..2f,
                                settings.lineSpacing.toString(),
                            ) { store.updateSettings(settings.copy(lineSpacing = it)) }
                            // Opacity runs from 0.1 to 1 and is shown as a percentage, so 0.45
                            // reads "45 %". It only tints the panel in camera mode.
                            SettingSlider(
                                "Transparenz",
                                settings.opacity,
                                .1f..1f,
                                "${(settings.opacity * 100).toInt()} %",
                            ) { store.updateSettings(settings.copy(opacity = it)) }
                            // This puts the dragged panel back at its top-centre origin.
                            TextButton({
                                promptX = 0f
                                promptY = 0f
                            }) { Text("Position zurücksetzen") }
                            // Picking a chip changes sectionIndex, and the effect keyed on it
                            // stops scrolling and rewinds.
                            Row(Modifier.horizontalScroll(rememberScrollState())) {
                                FilterChip(
                                    selected = sectionIndex == -1,
                                    onClick = { sectionIndex = -1 },
                                    label = { Text("Gesamt") },
                                )
                                sections.forEachIndexed { index, item ->
                                    FilterChip(
                                        selected = sectionIndex == index,
                                        onClick = { sectionIndex = index },
                                        label = { Text(item.title) },
                                    )
                                }
                            }
                        }
                        1 -> {
                            SettingSwitch("Raster", "Drittellinien", settings.grid) {
                                store.updateSettings(settings.copy(grid = it))
                            }
                            // The zoom slider appears only once a camera is bound and its zoom
                            // state has a value. Its range is the camera's own minimum to maximum
                            // ratio, and the label shows the raw float.
                            val zoomState = session.camera?.cameraInfo?.zoomState?.value
                            zoomState?.let { state ->
                                SettingSlider(
                                    "Zoom",
                                    zoom,
                                    state.minZoomRatio..state.maxZoomRatio,
                                    "$zoom ×",
                                ) {
                                    zoom = it
                                    session.camera?.cameraControl?.setZoomRatio(it)
                                }
                            }
                            // The exposure index is an integer, so the slider value is truncated
                            // (1.7 becomes 1). The range comes from the camera's compensation
                            // range, and the slider is hidden when compensation is unsupported.
                            val exposureState = session.camera?.cameraInfo?.exposureState
                            if (exposureState != null) {
                                if (exposureState.isExposureCompensationSupported) {
                                    SettingSlider(
                                        "Belichtung",
                                        exposure,
                                        exposureState.exposureCompensationRange.lower.toFloat()..
                                            exposureState.exposureCompensationRange.upper.toFloat(),
                                        exposure.toInt().toString(),
                                    ) {
                                        exposure = it
                                        session.camera?.cameraControl?.setExposureCompensationIndex(it.toInt())
                                    }
                                }
                            }
                        }
                        // The quality chips are locked while busy because a quality change rebinds
                        // the camera through the effect keyed on settings.quality.
                        2 -> {
                            Text("Auflösung")
                            Row {
                                listOf("HD", "FHD", "UHD").forEach { quality ->
                                    FilterChip(
                                        selected = settings.quality == quality,
                                        onClick = { store.updateSettings(settings.copy(quality = quality)) },
                                        label = { Text(quality) },
                                        enabled = !busy,
                                    )
                                }
                            }
                            Text("Countdown")
                            Row {
                                // A countdown of 0 makes startAction's loop "0 downTo 1" empty, so
                                // the take or the scrolling starts immediately.
                                listOf(0, 3, 5, 10).forEach { seconds ->
                                    FilterChip(
                                        selected = settings.countdown == seconds,
                                        onClick = { store.updateSettings(settings.copy(countdown = seconds)) },
                                        label = { Text(if (seconds == 0) "Aus" else "$seconds s") },
                                    )
                                }
                            }
                        }
                        3 -> {
                            SettingSwitch("Horizontal spiegeln", "Nur das Lesefenster", settings.mirrorX) {
                                store.updateSettings(settings.copy(mirrorX = it))
                            }
                            SettingSwitch("Vertikal spiegeln", "Nur das Lesefenster", settings.mirrorY) {
                                store.updateSettings(settings.copy(mirrorY = it))
                            }
                        }
                        4 -> {
                            // The switch only controls whether the hook is previewed and passed to
                            // the take. The text and the appearance are kept when it is off.
                            SettingSwitch(
                                "Swipe-Hook anzeigen",
                                "Die Vorschau ist transparent; im Video wird der Text deckend eingeblendet.",
                                hookEnabled,
                            ) { hookEnabled = it }
                            // The text is capped at 1000 characters. It is written both into the
                            // hook state, which the debounced effect saves, and into the script
                            // draft through store.saveDraft.
                            OutlinedTextField(
                                value = hook.text,
                                onValueChange = {
                                    hook = hook.copy(text = it.take(1000))
                                    store.saveDraft(script.copy(swipeHook = it.take(1000)))
                                },
                                enabled = !busy,
                                label = { Text("Hook-Text") },
                            )
                            // Appearance changes are ignored while busy, so the layer stays fixed
                            // during a take.
                            HookAppearance(hook) {
                                if (!busy) hook = it
                            }
                            Row(Modifier.horizontalScroll(rememberScrollState())) {
                                listOf("sans-serif-condensed", "sans-serif", "serif").forEach { font ->
                                    FilterChip(
                                        selected = hook.font == font,
                                        onClick = {
                                            if (!busy) hook = hook.copy(font = font)
                                        },
                                        label = { Text(font) },
                                    )
                                }
                            }
                            // The swatches are ARGB ints stored unchanged in the hook's color
                            // field and drawn as 24 dp circles.
                            Row {
                                listOf(
                                    0xFFFFFFFF.toInt(),
                                    0xFF000000.toInt(),
                                    0xFFACECF2.toInt(),
                                    0xFFD859C9.toInt(),
                                ).forEach { color ->
                                    IconButton(
                                        onClick = { hook = hook.copy(color = color) },
                                        enabled = !busy,
                                    ) {
                                        Box(
                                            Modifier
                                                .size(24.dp)
                                                .background(Color(color), CircleShape),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Any session failure message shows as a dialog, and either dismissal path clears it.
    session.failure?.let { message ->
        AlertDialog(
            onDismissRequest = { session.failure = null },
            confirmButton = {
                TextButton({ session.failure = null }) { Text("OK") }
            },
            title = { Text("Fehler") },
            text = { Text(message) },
        )
    }
    // Confirming cancels a countdown and stops scrolling. A recording is stopped without calling
    // onBack, so onFinished can open the review. With nothing recording or saving it goes back
    // directly. During a save the dialog only closes.
    if (confirmExit) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            title = { Text("Studio verlassen?") },
            text = {
                Text(
                    "Die Aufnahme wird beendet und angehalten. Die entstehende " +
                        "Aufnahme bleibt nach dem Speichern als Take erhalten.",
                )
            },
            confirmButton = {
                TextButton({
                    cancelCountdown()
                    running = false
                    if (session.recording) session.stop()
                    else if (!session.saving) onBack()
                    confirmExit = false
                }) { Text("Verlassen") }
            },
            dismissButton = {
                TextButton({ confirmExit = false }) { Text("Bleiben") }
            },
        )
    }
}

// Getters and setters for the studio screen's delegated state, plus the countdown cancel and prompt reset.

fun getHook(hookDelegate: MutableState<VideoLayer>): VideoLayer {
    return hookDelegate.value
}

fun setHook(hookDelegate: MutableState<VideoLayer>, layer: VideoLayer) {
    hookDelegate.value = layer
}

fun getHookEnabled(hookEnabledDelegate: MutableState<Boolean>): Boolean {
    return hookEnabledDelegate.value
}

fun setHookEnabled(hookEnabledDelegate: MutableState<Boolean>, value: Boolean) {
    hookEnabledDelegate.value = value
}

private fun getLatestHook(latestHookDelegate: State<VideoLayer>): VideoLayer {
    return latestHookDelegate.value
}

private fun getAutoSets(autoSetsDelegate: MutableState<List<AutoSet>>): List<AutoSet> {
    return autoSetsDelegate.value
}

private fun setAutoSets(autoSetsDelegate: MutableState<List<AutoSet>>, list: List<AutoSet>) {
    autoSetsDelegate.value = list
}

private fun getAutoTopic(autoTopicDelegate: MutableState<String>): String {
    return autoTopicDelegate.value
}

private fun setAutoTopic(autoTopicDelegate: MutableState<String>, value: String) {
    autoTopicDelegate.value = value
}

private fun getAutoDialog(autoDialogDelegate: MutableState<Boolean>): Boolean {
    return autoDialogDelegate.value
}

fun setAutoDialog(autoDialogDelegate: MutableState<Boolean>, value: Boolean) {
    autoDialogDelegate.value = value
}

private fun getAutoSyncStatus(autoSyncStatusDelegate: MutableState<String>): String {
    return autoSyncStatusDelegate.value
}

private fun setAutoSyncStatus(autoSyncStatusDelegate: MutableState<String>, value: String) {
    autoSyncStatusDelegate.value = value
}

private fun getAutoSyncing(autoSyncingDelegate: MutableState<Boolean>): Boolean {
    return autoSyncingDelegate.value
}

private fun setAutoSyncing(autoSyncingDelegate: MutableState<Boolean>, value: Boolean) {
    autoSyncingDelegate.value = value
}

fun getOverlayTime(overlayTimeDelegate: MutableLongState): Long {
    return overlayTimeDelegate.longValue
}

private fun setOverlayTime(overlayTimeDelegate: MutableLongState, value: Long) {
    overlayTimeDelegate.longValue = value
}

fun getPermitted(permittedDelegate: MutableState<Boolean>): Boolean {
    return permittedDelegate.value
}

private fun setPermitted(permittedDelegate: MutableState<Boolean>, value: Boolean) {
    permittedDelegate.value = value
}

private fun getSettingsOpen(settingsOpenDelegate: MutableState<Boolean>): Boolean {
    return settingsOpenDelegate.value
}

fun setSettingsOpen(settingsOpenDelegate: MutableState<Boolean>, value: Boolean) {
    settingsOpenDelegate.value = value
}

private fun getSectionIndex(sectionIndexDelegate: MutableIntState): Int {
    return sectionIndexDelegate.intValue
}

private fun setSectionIndex(sectionIndexDelegate: MutableIntState, value: Int) {
    sectionIndexDelegate.intValue = value
}

fun getRunning(runningDelegate: MutableState<Boolean>): Boolean {
    return runningDelegate.value
}

fun setRunning(runningDelegate: MutableState<Boolean>, value: Boolean) {
    runningDelegate.value = value
}

fun getCountdown(countdownDelegate: MutableState<Int?>): Int? {
    return countdownDelegate.value
}

private fun setCountdown(countdownDelegate: MutableState<Int?>, value: Int?) {
    countdownDelegate.value = value
}

private fun getCountdownJob(countdownJobDelegate: MutableState<Job?>): Job? {
    return countdownJobDelegate.value
}

private fun setCountdownJob(countdownJobDelegate: MutableState<Job?>, job: Job?) {
    countdownJobDelegate.value = job
}

private fun getConfirmExit(confirmExitDelegate: MutableState<Boolean>): Boolean {
    return confirmExitDelegate.value
}

private fun setConfirmExit(confirmExitDelegate: MutableState<Boolean>, value: Boolean) {
    confirmExitDelegate.value = value
}

fun getAudioTest(audioTestDelegate: MutableState<Boolean>): Boolean {
    return audioTestDelegate.value
}

private fun setAudioTest(audioTestDelegate: MutableState<Boolean>, value: Boolean) {
    audioTestDelegate.value = value
}

private fun getZoom(zoomDelegate: MutableFloatState): Float {
    return zoomDelegate.floatValue
}

private fun setZoom(zoomDelegate: MutableFloatState, value: Float) {
    zoomDelegate.floatValue = value
}

private fun getExposure(exposureDelegate: MutableFloatState): Float {
    return exposureDelegate.floatValue
}

private fun setExposure(exposureDelegate: MutableFloatState, value: Float) {
    exposureDelegate.floatValue = value
}

fun getPromptX(promptXDelegate: MutableFloatState): Float {
    return promptXDelegate.floatValue
}

fun setPromptX(promptXDelegate: MutableFloatState, value: Float) {
    promptXDelegate.floatValue = value
}

fun getPromptY(promptYDelegate: MutableFloatState): Float {
    return promptYDelegate.floatValue
}

fun setPromptY(promptYDelegate: MutableFloatState, value: Float) {
    promptYDelegate.floatValue = value
}

/**
 * Cancelling the job makes its pending delay throw a cancellation, so session.start or running =
 * true never runs. The countdown is cleared to null either way, which also ends busy. It is
 * harmless to call when no countdown exists.
 */
fun cancelCountdown(
    countdownJobDelegate: MutableState<Job?>,
    countdownDelegate: MutableState<Int?>
) {
    val job = getCountdownJob(countdownJobDelegate)
    if (job != null) {
        job.cancel()
    }
    setCountdownJob(countdownJobDelegate, null)
    setCountdown(countdownDelegate, null)
}

// Stops the prompt and scrolls it back to the top.
fun resetPrompt(
    scope: CoroutineScope,
    runningDelegate: MutableState<Boolean>,
    scroll: ScrollState
) {
    setRunning(runningDelegate, false)
    // scrollTo suspends, so it runs in the screen's scope. running is set false before it so the
    // frame loop stops before the rewind.
    scope.launch {
        scroll.scrollTo(0)
    }
}

/**
 * Acts as one toggle, checked in priority order. A save in progress ignores the press. A recording
 * is stopped. A countdown is cancelled. Scrolling without camera stops. In camera mode, a missing
 * permission or an unready session ignores the press. Otherwise a countdown job starts. With
 * countdown 3 it shows 3, 2 and 1 for one second each, clears the number, then starts the take or
 * the scrolling.
 */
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
    if (session.saving) return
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
    if (cameraMode && (!permitted.value || !session.ready)) return
    countdownJob.value = scope.launch {
        // The text rewinds only when it is scrollable and already at the end. A reader who
        // scrolled to the middle starts from there.
        if (scroll.value >= scroll.maxValue && scroll.maxValue > 0) scroll.scrollTo(0)
        for (remaining in settings.countdown downTo 1) {
            countdown.value = remaining
            delay(1_000L)
        }
        countdown.value = null
        if (cameraMode) {
            // The display is null while the view is detached, and rotation 0 is assumed then.
            val rotation = preview.display?.rotation ?: 0
            // No hook reaches the take when it is switched off or its text is blank.
            val activeHook = if (hookEnabled.value && hook.value.text.isNotBlank()) latestHook.value else null
            // Seitenverhältnis des Bereichs, den der Nutzer im Studio sieht.
            val frameRatio = preview.width.toFloat() / preview.height.coerceAtLeast(1)
            // This is null when no loaded set matches the topic.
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
    onReview: (Take) -> Unit,
) = run {
    // The screen stays awake for as long as the studio is shown, and onDispose clears the flag.
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Scrolling starts only when the session reports it has started. During the microphone test
    // the text stays still. Setting the callback replaces any previous onStarted.
    session.onStarted = { running.value = !audioTest.value }
    // A saved take opens its review.
    session.onFinished = {
        running.value = false
        audioTest.value = false
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        it?.let(onReview)
    }
    // Teardown unlocks the orientation, lets the screen sleep again, and drops the remote handler.
    // It also cancels any countdown before releasing the session.
    onDispose {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.remoteHandler = null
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
    // On ON_STOP a countdown is cancelled, scrolling stops and session.stop is called, whether or
    // not a take is recording.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            cancelCountdown(countdownJob, countdown)
            running.value = false
            session.stop()
        }
    }
    owner.lifecycle.addObserver(observer)
    // The returned LifecycleDisposable is the effect's result, built from the owner and the
    // observer. DisposableEffect invokes it when the effect leaves or the owner changes.
    LifecycleDisposable(owner, observer)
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
    // With the remote setting off, no handler is installed, and a handler left from an earlier
    // composition is removed.
    if (!settings.remote) {
        activity.remoteHandler = null
        return
    }
    activity.remoteHandler = { key ->
        when (key) {
            // Space pauses or resumes a take. Without a take it toggles scrolling, even in camera
            // mode. Handled keys return true and all others false.
            KeyEvent.KEYCODE_SPACE -> {
                if (session.recording) {
                    session.togglePause()
                } else {
                    running.value = !running.value
                }
                true
            }

            // These keys run the same startAction as the Start button, so they also stop a take or
            // cancel a countdown.
            KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                startAction(session, cameraMode, scope, running, countdown, countdownJob, permitted, scroll, settings, script, section, preview, hookEnabled, hook, latestHook, autoSets, autoTopic)
                true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                scope.launch { ScrollForward(scroll, density)() }
                true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                scope.launch { ScrollBackward(scroll, density)() }
                true
            }

            // Each press changes speed by 4, clamped to 4–120. For example, 118 becomes 120, and 6
            // becomes 4 on the way down.
            KeyEvent.KEYCODE_VOLUME_UP -> {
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

/**
 * Each source line is appended with a leading "# " removed and a newline added, including after
 * the last line. Heading lines get a fixed colour, bold weight and 60 % of the font size.
 * Bracketed segments in other lines get their own colour and 75 % size, so at 40 sp they become 24
 * sp and 30 sp. The bracket offsets are taken from the unmodified line, and they still line up
 * because they are applied only to lines that had no prefix removed.
 */
private fun annotatedScript(text: String, settings: PromptSettings): AnnotatedString = buildAnnotatedString {
    val base = when (settings.textColor) {
        "Warm" -> Color(0xFFFFE6B1)
        "Limette" -> Color(0xFFACECF2)
        else -> Color.White
    }
    text.lines().forEach { line ->
        val start = length
        append(line.removePrefix("# "))
        append("\n")
        // Überschriften (# ) bekommen eine eigene Farbe statt der gewählten Textfarbe.
        addStyle(SpanStyle(color = if (line.startsWith("# ")) Color(0xFFACECF2) else base), start, length)
        if (line.startsWith("# ")) addStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = (settings.fontSize * 0.6f).sp), start, length)
        Regex("""\[[^]]*]""").findAll(line).forEach {
            if (!line.startsWith("# ")) addStyle(
                SpanStyle(color = Color(0xFFFFD28A), fontSize = (settings.fontSize * 0.75f).sp),
                start + it.range.first,
                start + it.range.last + 1
            )
        }
    }
}

/**
 * Draws the layers in this order: preview, permission prompt, live auto layers, hook, grid,
 * reading panel with its controls, recording badge, camera switch and countdown. Later ones paint
 * over earlier ones in the box.
 */
@Composable
private fun BoxWithConstraintsScope.StudioScreenContent(
    cameraMode: Boolean,
    preview: PreviewView,
    session: CameraSession,
    hookLibrary: MediaLibrary,
    busy: Boolean,
    hook: MutableState<VideoLayer>,
    hookEnabled: MutableState<Boolean>,
    settings: PromptSettings,
    density: Float,
    portrait: Boolean,
    promptX: MutableFloatState,
    promptY: MutableFloatState,
    store: StudioStore,
    permitted: MutableState<Boolean>,
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    overlayTime: MutableLongState,
    scroll: ScrollState,
    formattedScript: AnnotatedString,
    autoDialog: MutableState<Boolean>,
    audioTest: MutableState<Boolean>,
    countdown: MutableState<Int?>
) {

    // The factory returns the remembered PreviewView, so the same instance that session.bind uses
    // is shown. The touch listener consumes every event. On finger-up it focuses and meters at the
    // touch point, and performClick keeps the click event that a raw touch listener would
    // otherwise skip.
    if (cameraMode && permitted.value) AndroidView(
        factory = { preview },
        modifier = Modifier.fillMaxSize(),
        update = { view ->
            // Antippen der Vorschau fokussiert und misst an dieser Stelle
            view.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    v.performClick()
                    val point = preview.meteringPointFactory.createPoint(event.x, event.y)
                    session.camera?.cameraControl?.startFocusAndMetering(
                        FocusMeteringAction.Builder(point).build()
                    )
                }
                true
            }
        })
    // This prompt replaces the preview and the panel in camera mode until both permissions are
    // granted.
    if (cameraMode && !permitted.value) Column(
        Modifier
            .align(Alignment.Center)
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Rounded.Videocam, null, Modifier.size(42.dp), tint = Lime)
        Text("Bereit für deinen ersten Take?", fontSize = 22.sp)
        Text(
            "Cue Studio benötigt Kamera und Mikrofon. Deine Aufnahmen bleiben auf diesem Gerät.",
            color = Muted
        )
        CueButton({
            permissions.launch(arrayOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO"))
        }) {
            Text("Zugriff erlauben")
        }
        // This opens the system's detail page for this app, using a "package:" URI built from its
        // package name.
        TextButton({
            (context as MainActivity).startActivity(
                Intent(
                    "android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + context.packageName)
                )
            )
        }) {
            Text("In den Einstellungen erlauben")
        }
    }
    // Erst wirkliche Automatik legt Hilfsformen, Emoji und Zwischentitel ins Bild.
    if (cameraMode && session.recording && session.autoLayers.isNotEmpty()) Box(Modifier.fillMaxSize()) {
        // The project end is Long.MAX_VALUE so no layer is cut off by project length. Time comes
        // from the polled overlay clock, and the no-op callbacks make these layers display-only.
        EditorLayers(
            EditProject(end = Long.MAX_VALUE, layers = session.autoLayers),
            hookLibrary,
            overlayTime.longValue,
            null,
            onTitle = {},
            onSelect = {},
            onChange = {},
            onDelete = {},
            onDone = {})
    }
    val upcoming = hook.value
    // The hook preview is hidden once a take's elapsed time passes the hook's end. It is drawn at
    // 55 % alpha at time 0, and it can be selected and moved only while not busy.
    if (cameraMode && permitted.value && hookEnabled.value && upcoming.text.isNotBlank() && !(session.recording && session.elapsed >= upcoming.end)) EditorLayers(
        EditProject(end = upcoming.end, layers = listOf(
            upcoming.copy(alpha = .55f)
        )),
        hookLibrary,
        0L,
        selectedId = if (busy) null
        else upcoming.id,
        onTitle = {},
        onSelect = {},
        // A moved or turned hook is kept at full opacity; deleting it switches the hook off.
        onChange = { hook.value = it.copy(alpha = 1f) },
        onDelete = { hookEnabled.value = false },
        onDone = {})
    // The grid draws lines at one and two thirds of each side. A 1080 px wide preview gets
    // vertical lines at 360 and 720 px.
    if (settings.grid && cameraMode && permitted.value) Canvas(Modifier.fillMaxSize()) {
        for (i in 1..2) {
            drawLine(
                Color.White.copy(.25f),
                Offset(size.width * i / 3, 0f),
                Offset(size.width * i / 3, size.height)
            )
            drawLine(
                Color.White.copy(.25f),
                Offset(0f, size.height * i / 3),
                Offset(size.width, size.height * i / 3)
            )
        }
    }
    if (!cameraMode || permitted.value) {

        // Teleprompter-Panel
        val panelH = if (cameraMode) maxHeight * settings.panelHeight
        else maxHeight * .78f
        // These are the box's size in pixels, which the drag handlers use as bounds.
        val schirmW = maxWidth.value * density
        val schirmH = maxHeight.value * density
        // panelW is a width fraction for fillMaxWidth. Landscape camera mode shrinks it to 68 %,
        // so 0.9 becomes 0.612.
        val panelW = if (portrait || !cameraMode) settings.width
        else settings.width * .68f

        Box(
            Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .offset {
                    IntOffset(
                        promptX.floatValue.toInt(),
                        promptY.floatValue.toInt()
                    )
                }
                .fillMaxWidth(panelW)
                .height(panelH)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.Black.copy(if (cameraMode) settings.opacity else 1f)),
            contentAlignment = Alignment.TopStart
        ) {
            // The end padding leaves room for the toggle column, and the bottom padding leaves
            // room for the handle row. The mirror layer sits inside the panel, so only the text
            // area flips and the controls stay unmirrored.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(end = if (cameraMode) 46.dp else 0.dp, bottom = 42.dp)
                    .graphicsLayer(scaleX = if (settings.mirrorX) -1f else 1f, scaleY = if (settings.mirrorY) -1f else 1f)
                    .verticalScroll(scroll)
                    .testTag("prompter-scroll")
                    .padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The tall bottom spacer lets the last lines scroll up into the panel's upper part
                // instead of stopping at its bottom edge. A 320 dp panel gets 208 dp.
                Spacer(Modifier.height(24.dp))
                Text(
                    formattedScript,
                    fontSize = settings.fontSize.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = (settings.fontSize * settings.lineSpacing).sp
                )
                Spacer(Modifier.height(panelH * .65f))
            }
            if (cameraMode) Column(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 4.dp, end = 2.dp)
            ) {
                // Switching an overlay on while not busy also opens the overlay dialog. During a
                // countdown or take the toggles only work when the session has speech capture.
                IconToggleButton(
                    checked = session.emojiEnabled,
                    onCheckedChange = {
                        session.emojiEnabled = it
                        if (it && !busy) autoDialog.value = true
                    },
                    modifier = Modifier
                        .size(44.dp)
                        .testTag("auto-emoji-toggle"),
                    enabled = !busy || session.hasSpeechCapture()
                ) {
                    EmojiToggleIcon(session)()
                }
                IconToggleButton(
                    checked = session.numberEnabled,
                    onCheckedChange = {
                        session.numberEnabled = it
                        if (it && !busy) autoDialog.value = true
                    },
                    modifier = Modifier
                        .size(44.dp)
                        .testTag("auto-number-toggle"),
                    enabled = !busy || session.hasSpeechCapture()
                ) {
                    NumberToggleIcon(session)()
                }
            }
            Row(
                Modifier
                    .align(Alignment.BottomEnd)
                    .background(Color.Black.copy(.5f))
            ) {
                // The pointerInput keys restart the drag handler when the screen or panel size
                // changes, so it clamps against the new bounds.
                Icon(
                    Icons.Rounded.OpenWith,
                    "Lesefenster bewegen",
                    Modifier
                        .size(40.dp)
                        .pointerInput(schirmW, schirmH, panelW, panelH) {
                            // panelH is in dp; PromptXDrag scales it by density to pixels.
                            PromptXDrag(schirmW, panelW, schirmH, panelH.value, density, promptX, promptY)(this)
                        }
                        .padding(8.dp)
                )
                Icon(
                    Icons.Rounded.Height,
                    "Lesefenster Höhe",
                    Modifier
                        .size(40.dp)
                        .pointerInput(schirmH) {
                            // This handler restarts only when the screen height changes, and it
                            // writes the new height through the store.
                            PromptHeightDrag(store, schirmH)(this)
                        }
                        .padding(8.dp)
                )
                Icon(
                    Icons.Rounded.UnfoldMore,
                    "Lesefenster Breite",
                    Modifier
                        .size(40.dp)
                        .pointerInput(schirmW) { PromptWidthDrag(store, schirmW, promptX)(this) }
                        .graphicsLayer(rotationZ = 90f)
                        .padding(8.dp)
                )
            }
            // The guide mark is 3 dp wide and one line tall. It uses the sp product as a dp
            // height, so 40 × 1.5 gives 60 dp.
            if (settings.guide) Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(top = 30.dp)
                    .width(3.dp)
                    .height((settings.fontSize * settings.lineSpacing).dp)
                    .background(Lime)
            )
        }

        // The badge appears only during a take. Tapping the circle toggles the microphone test.
        // The time reads m:ss, so 125000 ms shows "2:05".
        if (session.recording) {
            Surface(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, bottom = 160.dp),
                RoundedCornerShape(50),
                color = Color.Black.copy(.80f)
            ) {
                Row(
                    Modifier.padding(start = 7.dp, end = 13.dp, top = 5.dp, bottom = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(Lime)
                            .clickable { audioTest.value = !audioTest.value },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            if (audioTest.value) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                            "Mikrofontest",
                            tint = Ink
                        )
                    }
                    Text("%d:%02d".format(session.elapsed / 60000, session.elapsed / 1000 % 60))
                }
            }
        }
        if (cameraMode) {
            // Switching the camera is blocked until the session is ready, and also during a save
            // or a countdown. The switch goes through the settings, and the bind effect applies
            // it.
            val canSelectCamera = session.ready && !session.saving && countdown.value == null
            IconButton(
                {
                    store.updateSettings(
                        settings.copy(frontCamera = !settings.frontCamera)
                    )
                },
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(bottom = 210.dp, end = 16.dp)
                    .background(Color.Black.copy(.65f), CircleShape),
                enabled = canSelectCamera

            ) {
                Icon(
                    Icons.Rounded.FlipCameraAndroid,
                    "Kamera wechseln"
                )
            }

        }

        // The circle shows the seconds left and disappears when startAction clears countdown to
        // null.
        if (countdown.value != null) Surface(
            Modifier
                .align(Alignment.Center)
                .size(110.dp), CircleShape, color = Ink.copy(.9f)) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    countdown.value.toString(),
                    fontSize = 66.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }

    }

}
