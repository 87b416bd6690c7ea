package de.valleza.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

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

    if (cameraMode && permitted.value) AndroidView(
        factory = { preview },
        modifier = Modifier.fillMaxSize(),
        update = { view ->
            // Antippen der Vorschau fokussiert und misst an dieser Stelle
            view.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // performClick keeps the view's click and accessibility behaviour, since the
                    // listener consumes the touch.
                    v.performClick()
                    val point = preview.meteringPointFactory.createPoint(event.x, event.y)
                    // Without a bound camera this is skipped silently.
                    session.camera?.cameraControl?.startFocusAndMetering(
                        FocusMeteringAction.Builder(point).build()
                    )
                }
                // Returning true consumes every touch event, so the preview gets no other touch
                // handling. Focus runs only on lift-off, once per tap.
                true
            }
        })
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
        // The context is cast to MainActivity. Any other context would throw here.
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
        EditorLayers(
            EditProject(duration = Long.MAX_VALUE, layers = session.autoLayers),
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
    // The hook is shown until recording time passes its end. Before recording starts, it stays
    // visible as a half-transparent preview.
    if (cameraMode && permitted.value && hookEnabled.value && upcoming.text.isNotBlank() && !(session.recording && session.elapsed >= upcoming.end)) EditorLayers(
        EditProject(duration = upcoming.end, layers = listOf(
            upcoming.copy(opacity = .55f)
        )),
        hookLibrary,
        0L,
        selectedId = if (busy) null
        else upcoming.id,
        onTitle = {},
        onSelect = { hook.value = it.copy(opacity = 1f) },
        onChange = { hookEnabled.value = false },
        onDelete = {},
        onDone = {})
    if (settings.grid && cameraMode && permitted.value) Canvas(Modifier.fillMaxSize()) {
        // Two lines at one third and two thirds each way give a rule-of-thirds grid.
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
    // Without permission, camera mode shows only the request screen and no prompter.
    if (!cameraMode || permitted.value) {

        // Teleprompter-Panel
        val panelH = if (cameraMode) maxHeight * settings.panelHeight
        else maxHeight * .78f
        // Screen size is converted from dp to pixels, because the drag amounts and offsets are in
        // pixels.
        val schirmW = maxWidth.value * density
        val schirmH = maxHeight.value * density
        // In landscape camera mode the panel uses 68 % of the set width, so more of the picture
        // stays visible.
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
                Spacer(Modifier.height(24.dp))
                Text(
                    formattedScript,
                    fontSize = settings.fontSize.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = (settings.fontSize * settings.lineSpacing).sp
                )
                // The trailing space lets the last lines scroll up to the reading position near
                // the top instead of stopping at the bottom edge.
                Spacer(Modifier.height(panelH * .65f))
            }
            if (cameraMode) Column(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 4.dp, end = 2.dp)
            ) {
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
                    Icon(
                        Icons.Rounded.EmojiEmotions,
                        "Auto-Emoji",
                        tint = if (session.emojiEnabled) Lime else Muted
                    )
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
                    Icon(
                        Icons.Rounded.FormatListNumbered,
                        "Auto-Nummern",
                        tint = if (session.numberEnabled) Lime else Muted
                    )
                }
            }
            Row(
                Modifier
                    .align(Alignment.BottomEnd)
                    .background(Color.Black.copy(.5f))
            ) {
                Icon(
                    Icons.Rounded.OpenWith,
                    "Lesefenster bewegen",
                    Modifier
                        .size(40.dp)
                        .pointerInput(schirmW, schirmH, panelW, panelH) {
                            detectDragGestures { change, amount ->
                                change.consume()
                                // The panel is centred by TopCenter, so the X offset may move it
                                // equally far left or right; the limit is half the free width in
                                // pixels. For example, a 1080 px screen with a width ratio of 0.8
                                // gives maxX = 108. A panel at least as wide as the screen gives
                                // 0, which pins it in the centre.
                                val maxX = (schirmW * (1f - panelW) / 2f).coerceAtLeast(0f)
                                // panelH is in dp, so it is scaled by density to match the pixel
                                // screen height. The Y offset only ever goes down from the status
                                // bar, so it stays between 0 and the leftover height.
                                val maxY = (schirmH - panelH.value * density).coerceAtLeast(0f)
                                promptX.floatValue =
                                    (promptX.floatValue + amount.x).coerceIn(-maxX, maxX)
                                promptY.floatValue =
                                    (promptY.floatValue + amount.y).coerceIn(0f, maxY)
                            }
                        }
                        .padding(8.dp)
                )
                Icon(
                    Icons.Rounded.Height,
                    "Lesefenster Höhe",
                    Modifier
                        .size(40.dp)
                        .pointerInput(schirmH) {
                            detectDragGestures { change, amount ->
                                change.consume()
                                // The current settings are read from the store on every drag event
                                // rather than from the captured `settings`. This block is only
                                // restarted when schirmH changes, so a captured copy would go
                                // stale after the first update.
                                val current = store.settings.value
                                // The drag distance in pixels becomes a fraction of the screen
                                // height. For example, dragging 108 px on a 1080 px screen adds
                                // 0.1. The result is held between 20 % and 72 %.
                                val newPanelHeight =
                                    (current.panelHeight + amount.y / schirmH).coerceIn(
                                        .20f,
                                        .72f
                                    )
                                // Once the clamp is reached, further drags would give the same
                                // value, so no store write is made.
                                if (newPanelHeight != current.panelHeight) store.updateSettings(
                                    current.copy(panelHeight = newPanelHeight)
                                )
                            }
                        }
                        .padding(8.dp)
                )
                Icon(
                    Icons.Rounded.UnfoldMore,
                    "Lesefenster Breite",
                    Modifier
                        .size(40.dp)
                        .pointerInput(schirmW) {
                            detectDragGestures { change, amount ->
                                change.consume()
                                val current = store.settings.value
                                // Width is a fraction of the screen width. Here it is held between
                                // 0 and 1, with no lower margin.
                                val ratio = (current.width + amount.x / schirmW).coerceIn(0f, 1f)
                                store.updateSettings(current.copy(width = ratio))
                                // Narrowing or widening changes the allowed X range. The existing
                                // offset is clamped again right away so the panel cannot be left
                                // partly off screen.
                                val maxX = schirmW * (1f - ratio) / 2f
                                promptX.floatValue = promptX.floatValue.coerceIn(-maxX, maxX)
                            }
                        }
                        .graphicsLayer(rotationZ = 90f)
                        .padding(8.dp)
                )
            }
            if (settings.guide) Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(top = 30.dp)
                    .width(3.dp)
                    .height((settings.fontSize * settings.lineSpacing).dp)
                    .background(Lime)
            )
        }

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
                    // Elapsed milliseconds are shown as minutes:seconds. For example, 125000 ms
                    // becomes 2:05. Minutes are not wrapped at an hour.
                    Text("%d:%02d".format(session.elapsed / 60000, session.elapsed / 1000 % 60))
                }
            }
        }
        if (cameraMode) {
            // Switching cameras is blocked until the session is ready, and during saving or a
            // countdown.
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

        // A non-null countdown value both shows this overlay and disables the camera switch.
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
