package de.valleza.app

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun StudioScreen(
    script: Script,
    store: StudioStore,
    cameraMode: Boolean,
    onBack: () -> Unit,
    onReview: (Take) -> Unit,
) {
    val context = LocalContext.current
    val activity = context as MainActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Keyed on script.id, so switching scripts reloads the hook and its on/off state instead of
    // keeping the last script's values.
    var hook by remember(script.id) { mutableStateOf(loadSwipeHook(context, script)) }
    var hookEnabled by remember(script.id) {
        mutableStateOf(script.swipeHook.isNotBlank())
    }
    val hookLibrary = remember { MediaLibrary(context) }
    // Always holds the latest hook, so long-lived callbacks passed on to studioScreenInteractions
    // read the current value rather than the one from the composition that created them.
    val currentHook by rememberUpdatedState(hook)
    // Each hook change restarts this effect, so during fast typing only a value left unchanged for
    // 400 ms is saved.
    LaunchedEffect(hook) {
        delay(400)
        saveSwipeHook(context, script, hook)
    }
    val session = remember { CameraSession(context, store) }
    val automaticOverlayLibrary = remember { AutomaticOverlayLibrary(context) }
    var automaticOverlaySets by remember {
        mutableStateOf(automaticOverlayLibrary.load())
    }
    val automaticOverlayPrefs = remember {
        activity.getSharedPreferences("auto-overlays", Context.MODE_PRIVATE)
    }
    var autoOverlayTopic by remember {
        mutableStateOf(
            automaticOverlayPrefs.getString("topic", "energy") ?: "energy",
        )
    }
    var showAutoOverlayDialog by remember { mutableStateOf(false) }
    var autoOverlayStatus by remember { mutableStateOf("") }
    var isRefreshingAutoOverlays by remember { mutableStateOf(false) }
    val speechOverlaysAvailable = remember {
        SpeechOverlayCapture.available(context)
    }
    // Syncs collections each time the dialog opens, and only when a team user is set. On failure
    // the last loaded sets stay in use and the status text says so.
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
    var overlayTime by remember { mutableLongStateOf(0L) }
    // Polls the overlay clock about every 16 ms, roughly once per frame, while recording. The loop
    // ends when recording stops because the key changes and the effect restarts.
    LaunchedEffect(session.recording) {
        while (session.recording) {
            overlayTime = session.overlayTime()
            delay(16)
        }
    }
    val previewView = remember {
        PreviewView(context).apply {
            // COMPATIBLE makes the preview a TextureView, so it can be layered and drawn under
            // Compose content such as the prompt text.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    var permissionsGranted by remember {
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
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        permissionsGranted =
            results[Manifest.permission.CAMERA] == true &&
                results[Manifest.permission.RECORD_AUDIO] == true
    }
    var settingsOpen by remember { mutableStateOf(false) }
    var sectionIndex by remember { mutableIntStateOf(-1) }
    var running by remember { mutableStateOf(false) }
    var countdown by remember { mutableStateOf<Int?>(null) }
    var countdownJob by remember { mutableStateOf<Job?>(null) }
    var confirmExit by remember { mutableStateOf(false) }
    var audioTest by remember { mutableStateOf(false) }
    var zoom by remember { mutableFloatStateOf(1f) }
    var exposure by remember { mutableFloatStateOf(0f) }
    var promptX by rememberSaveable { mutableFloatStateOf(0f) }
    var promptY by rememberSaveable { mutableFloatStateOf(0f) }
    val settings = store.settings
    val sections = remember(script.text) { ScriptTools.sections(script.text) }
    // An index of -1 means the whole script, not one section.
    val section = if (sectionIndex == -1) {
        Section("Gesamtes Skript", script.text)
    } else {
        // Clamping keeps a stale index in bounds when the script text changes and yields fewer
        // sections.
        sections[sectionIndex.coerceIn(0, sections.lastIndex)]
    }
    val formattedScript = remember(
        section.text,
        settings.fontSize,
        settings.textColor,
    ) {
        annotatedScript(section.text, settings)
    }
    val scrollState = rememberScrollState()
    val density = LocalDensity.current.density
    // Busy covers the countdown, recording and saving. It locks orientation, guards leaving and
    // disables changes that would affect the running take.
    val busy = session.recording || session.saving ||
        countdown != null
    val configuration = LocalConfiguration.current
    val portrait = configuration.screenHeightDp > configuration.screenWidthDp

    // While busy, leaving first asks for confirmation, so a take is not dropped by accident.
    fun leave() {
        if (busy) confirmExit = true else onBack()
    }

    // Cancels the job first, then clears the state, so a cancelled countdown can never start a
    // take or leave a stale number on screen.
    fun cancelCountdown() {
        countdownJob?.cancel()
        countdownJob = null
        countdown = null
    }

    fun resetPrompt() {
        running = false
        scope.launch { scrollState.scrollTo(0) }
    }
    BackHandler { leave() }
    // Changing the section stops scrolling and jumps back to the top of the new text.
    LaunchedEffect(sectionIndex) {
        resetPrompt()
    }
    // Rebinds the camera whenever permission, lens or quality changes, but only in camera mode.
    LaunchedEffect(permissionsGranted, settings.frontCamera, settings.quality, cameraMode) {
        if (cameraMode && permissionsGranted) {
            session.bind(lifecycleOwner, previewView, settings.frontCamera, settings.quality)
        }
    }
    // Pausing the recording also pauses the prompt. An audio test never scrolls.
    LaunchedEffect(session.paused) {
        if (session.recording) {
            running = !session.paused && !audioTest
        }
    }
    // A newly bound camera starts at its default zoom and exposure, so the sliders are reset to
    // match.
    LaunchedEffect(session.ready) {
        zoom = 1f
        exposure = 0f
    }
    // An audio test records for at most 5 seconds and then stops by itself.
    LaunchedEffect(audioTest, session.elapsed) {
        if (audioTest && session.recording && session.elapsed >= 5_000L) {
            session.stop()
        }
    }
    // Auto-scroll runs per frame only while running and not in step mode. Speed is in dp per
    // second, converted to pixels with density: at speed 40 and density 2.5, a 16 ms frame scrolls
    // 40 × 2.5 × 0.016 = 1.6 px.
    LaunchedEffect(running, settings.speed, settings.stepMode) {
        if (!running || settings.stepMode) return@LaunchedEffect
        // The first frame only sets the time base, so the first step measures a real frame
        // interval instead of the time since boot.
        var previousFrame = withFrameNanos { it }
        while (running) {
            val frameTime = withFrameNanos { it }
            // The frame gap is capped at 50 ms, so a stalled or resumed frame can never jump the
            // text by more than one short step.
            val seconds = ((frameTime - previousFrame) / 1_000_000_000.0)
                .coerceAtMost(.05)
            scrollState.scrollBy((settings.speed * density * seconds).toFloat())
            previousFrame = frameTime
            // The maxValue > 0 check keeps text that fits without scrolling from stopping at once,
            // because there value and maxValue are both 0.
            if (
                scrollState.maxValue > 0 &&
                scrollState.value >= scrollState.maxValue
            ) {
                running = false
                break
            }
        }
    }
    // On leaving the screen this undoes the orientation lock, stops the countdown and scrolling,
    // and ends any audio test still recording.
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
    // When the activity pauses, a running take is stopped, so recording never goes on in the
    // background.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                cancelCountdown()
                running = false
                if (session.recording) session.stop()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Runs after every successful composition and hands the current state and callbacks to
    // studioScreenInteractions.
    SideEffect {
        studioScreenInteractions(
            activity = activity,
            settings = settings,
            script = script,
            store = store,
            session = session,
            cameraMode = cameraMode,
            scope = scope,
            scrollState = scrollState,
            section = section,
            previewView = previewView,
            running = running,
            onRunningChange = { running = it },
            onCountdownChange = { countdown = it },
            hookEnabled = hookEnabled,
            hook = hook,
            currentHook = currentHook,
            automaticOverlaySets = automaticOverlaySets,
            autoOverlayTopic = autoOverlayTopic,
            permissionsGranted = permissionsGranted,
            countdown = countdown,
            onCountdownJobChange = { countdownJob = it },
            density = density,
        )
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black,
        contentColor = Color.White,
    ) {
        Box(Modifier.fillMaxSize()) {
            if (cameraMode && permissionsGranted) {
                AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            }
            Text(
                text = formattedScript,
                modifier = Modifier
                    .align(if (portrait) Alignment.TopCenter else Alignment.CenterStart)
                    .offset {
                        IntOffset(
                            (promptX * density).roundToInt(),
                            (promptY * density).roundToInt(),
                        )
                    }
                    .pointerInput(Unit) {
                        // Consuming the change stops the drag from also reaching the scroll
                        // modifier below it.
                        detectDragGestures { change, drag ->
                            change.consume()
                            promptX += drag.x / density
                            promptY += drag.y / density
                        }
                    }
                    .fillMaxWidth(if (portrait) 1f else .6f)
                    .fillMaxHeight(if (portrait) .4f else 1f)
                    .verticalScroll(scrollState)
                    .padding(16.dp),
            )
            if (cameraMode && !permissionsGranted) {
                Button(
                    onClick = {
                        permissions.launch(
                            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                        )
                    },
                    modifier = Modifier.align(Alignment.Center),
                ) { Text("Kamera und Mikrofon erlauben") }
            }
            countdown?.let {
                Text("$it", fontSize = 96.sp, modifier = Modifier.align(Alignment.Center))
            }
            Row(
                Modifier.align(Alignment.BottomCenter).padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TextButton({ leave() }) { Text("Zurück") }
                TextButton({ settingsOpen = true }) { Text("Einstellungen") }
                TextButton({ showAutoOverlayDialog = true }, enabled = !busy) { Text("Einblendungen") }
                // Stopping also cancels a pending countdown. Starting only sets running, and the
                // countdown itself is handled elsewhere.
                TextButton({
                    if (running) {
                        cancelCountdown()
                        running = false
                    } else {
                        running = true
                    }
                }) { Text(if (running) "Stopp" else "Start") }
            }
        }
    }
    if (showAutoOverlayDialog) {
        CueDialog(
            {
                // Without live speech recognition both overlay switches are forced off when the
                // dialog closes, so no overlays are left switched on that cannot work.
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
                // The chosen topic is saved right away, so it is still set the next time the
                // screen opens.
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
            if (!speechOverlaysAvailable) {
                Text(
                    "Live-Erkennung nicht verfügbar. Benötigt Android 13+ mit deutschem Offline-Sprachmodell. Normale Aufnahme weiterhin möglich.",
                    color = Coral,
                    fontSize = 12.sp,
                )
            }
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
                            SettingSlider(
                                "Schriftgröße",
                                settings.fontSize,
                                18f..64f,
                                "${settings.fontSize.toInt()} sp",
                            ) { store.updateSettings(settings.copy(fontSize = it)) }
                            SettingSlider(
                                "Zeilenabstand",
                                settings.lineSpacing,
                                1.1f..2f,
                                settings.lineSpacing.toString(),
                            ) { store.updateSettings(settings.copy(lineSpacing = it)) }
                            SettingSlider(
                                "Transparenz",
                                settings.opacity,
                                .1f..1f,
                                "${(settings.opacity * 100).toInt()} %",
                            ) { store.updateSettings(settings.copy(opacity = it)) }
                            TextButton({
                                promptX = 0f
                                promptY = 0f
                            }) { Text("Position zurücksetzen") }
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
                            // The zoom slider appears only once a camera is bound and reports a
                            // zoom state. Its range comes from that camera.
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
                            val exposureState = session.camera?.cameraInfo?.exposureState
                            // Exposure compensation takes whole index steps, so the slider value
                            // is truncated to an integer before it is applied.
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
                        2 -> {
                            Text("Auflösung")
                            Row {
                                // Quality cannot change while busy, because it triggers a camera
                                // rebind.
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
                            SettingSwitch(
                                "Swipe-Hook anzeigen",
                                "Die Vorschau ist transparent; im Video wird der Text deckend eingeblendet.",
                                hookEnabled,
                            ) { hookEnabled = it }
                            // Input is limited to 1000 characters. The same text is also saved
                            // straight into the script draft.
                            OutlinedTextField(
                                value = hook.text,
                                onValueChange = {
                                    hook = hook.copy(text = it.take(1000))
                                    store.saveDraft(script.copy(swipeHook = it.take(1000)))
                                },
                                enabled = !busy,
                                label = { Text("Hook-Text") },
                            )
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
                            // Hook colours are ARGB ints, fully opaque because of the 0xFF alpha
                            // byte.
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
                    // During a recording, Verlassen only stops the take and stays on the screen.
                    // It leaves at once only when nothing is being saved. While saving, it closes
                    // the dialog and stays.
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
