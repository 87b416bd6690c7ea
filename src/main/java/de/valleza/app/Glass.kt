/*
 * Shared Compose styling pieces: a pastel gradient brush, a glass border, a gradient pill button,
 * a bottom sheet with a frosted backdrop, and a blocking loading dialog. The button paints the
 * gradient behind a Material button whose own container is transparent. The sheet takes one
 * half-resolution PixelCopy of the activity window when it enters composition, tracks where the
 * sheet sits in the window, and draws the matching blurred slice under a translucent container.
 * The loading dialog asks the platform to blur what lies behind its window, then animates an
 * emblem above a progress readout and recent detail lines.
 */
package de.valleza.app

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.WindowManager
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer

/**
 * With no start or end given, linearGradient runs from the top-left to the bottom-right corner of
 * whatever area it fills; CueButton uses it as its background.
 */
val CueGradient = Brush.linearGradient(listOf(Color(0xFFD5BAF5), Color(0xFFA5E9E7)))

/** The glass edge of cards: a thin light border over the card's own shape. */
fun Modifier.cueGlass() = border(BorderStroke(1.dp, Color.White.copy(alpha = 0.35f)), RoundedCornerShape(16.dp))

/**
 * The gradient is drawn by the modifier and not by the button's colors, so it stays visible while
 * disabled; only the content colour turns grey then.
 */
@Composable
fun CueButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(50),
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    border: BorderStroke? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit
) {
    // The background and border are clipped to the same shape the Button gets, so the gradient
    // matches the button outline; with no border given, a 50 % white 1 dp edge is drawn.
    Button(
        onClick = onClick,
        modifier = modifier.background(CueGradient, shape).border(
            border ?: BorderStroke(1.dp, Color.White.copy(alpha = 0.5f)),
            shape
        ),
        enabled = enabled,
        shape = shape,
        colors = colors.copy(
            containerColor = Color.Transparent,
            contentColor = Color(0xFF18323A),
            disabledContainerColor = Color.Transparent,
            disabledContentColor = Color(0xFF5B6873)
        ),
        contentPadding = contentPadding,
        content = content
    )
}

// Blurs whatever lies behind the hosting dialog window on Android 12 and newer.
@Composable
fun GlassWindow() {
    val view = LocalView.current
    DisposableEffect(view) {
        // Inside a Compose Dialog the content view's parent provides the dialog window; anywhere
        // else this is null and the effect does nothing.
        val window = (view.parent as? DialogWindowProvider)?.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            // Reassigning attributes applies the changed layout params to the window; the radius
            // is in pixels.
            window.attributes = window.attributes.apply { setBlurBehindRadius(24) }
        }
        // Only the flag is cleared here; the radius set above stays on the window.
        onDispose {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CueSheet(
    onDismissRequest: () -> Unit,
    containerColor: Color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
    scrimColor: Color = Color.Black.copy(alpha = 0.18f),
    content: @Composable ColumnScope.() -> Unit
) {
    val context = LocalContext.current
    // Unwraps nested ContextWrappers until an Activity is found; if none is, activity stays null,
    // no snapshot is taken and the sheet shows its nearly opaque fallback.
    val activity = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
    }
    // Stays null until a copy succeeds; its change recomposes the sheet to draw the backdrop and
    // lower the container alpha.
    val snapshot = remember { mutableStateOf<Bitmap?>(null) }
    // Window position of the sheet box in pixels, updated on every layout pass so the backdrop
    // slice follows the sheet while it slides in.
    val sheetWindowOffset = remember { mutableStateOf(Offset.Zero) }
    // Ratio from window pixels to bitmap pixels, used to map sheet coordinates into the snapshot.
    val snapshotScale = remember { mutableFloatStateOf(0.5f) }
    // Copies the activity window at half resolution so it can be drawn blurred behind the sheet.
    DisposableEffect(activity) {
        // The copy completes later on the main looper; this flag lets the callback drop the bitmap
        // if the sheet has already left composition.
        var copyActive = true
        val window = activity?.window
        val view = window?.decorView
        // A decor view that is not laid out yet has zero size, in which case no copy is attempted.
        if (window != null && view != null && view.width > 0 && view.height > 0) {
            // Half resolution: a 1080 x 2400 window gives a 540 x 1200 bitmap; coerceAtLeast keeps
            // a 1-pixel-wide view from yielding width 0.
            val bitmap = Bitmap.createBitmap(
                (view.width / 2).coerceAtLeast(1),
                (view.height / 2).coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            // Computed from the real integer widths, so an odd width such as 1081 gives 540 /
            // 1081, slightly under 0.5.
            snapshotScale.floatValue = bitmap.width.toFloat() / view.width
            // If the request itself throws, the bitmap was never handed out, so it is recycled at
            // once.
            try {
                PixelCopy.request(
                    window,
                    bitmap,
                    { result ->
                        if (copyActive && result == PixelCopy.SUCCESS) snapshot.value = bitmap else bitmap.recycle()
                    },
                    Handler(Looper.getMainLooper())
                )
            } catch (_: Exception) {
                bitmap.recycle()
            }
        }
        onDispose { copyActive = false }
    }
    // skipPartiallyExpanded makes the sheet open straight to its full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The container is transparent and the default handle is removed, so the clipped Box below
    // draws both the backdrop and its own handle inside the rounded shape.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onSurface,
        scrimColor = scrimColor,
        dragHandle = null
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .onGloballyPositioned { coordinates: LayoutCoordinates -> sheetWindowOffset.value = coordinates.positionInWindow() },
            contentAlignment = Alignment.TopStart
        ) {
            snapshot.value?.let { bitmap: Bitmap ->
                Canvas(Modifier.matchParentSize().blur(18.dp)) {
                    // Maps the sheet's window position into bitmap space: a sheet top at y 1400
                    // with scale 0.5 reads from row 700, clamped to a valid row.
                    val sourceX = (sheetWindowOffset.value.x * snapshotScale.floatValue)
                        .toInt()
                        .coerceIn(0, bitmap.width - 1)
                    val sourceY = (sheetWindowOffset.value.y * snapshotScale.floatValue)
                        .toInt()
                        .coerceIn(0, bitmap.height - 1)
                    // The source size is the sheet size scaled down and clamped to what remains of
                    // the bitmap; with sourceY 700 in a 1200-row bitmap, at most 500 rows are
                    // read. dstSize stretches it back to the sheet size, and the blur softens the
                    // upscaling.
                    drawImage(
                        image = bitmap.asImageBitmap(),
                        srcOffset = IntOffset(sourceX, sourceY),
                        srcSize = IntSize(
                            (size.width * snapshotScale.floatValue).toInt().coerceIn(1, bitmap.width - sourceX),
                            (size.height * snapshotScale.floatValue).toInt().coerceIn(1, bitmap.height - sourceY)
                        ),
                        dstSize = IntSize(size.width.toInt(), size.height.toInt())
                    )
                }
            }
            // With a backdrop the container is more translucent (0.86) so the blur shows through;
            // without one it is kept nearly opaque (0.98).
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(
                        containerColor.copy(
                            alpha = if (snapshot.value == null) 0.98f else 0.86f
                        )
                    ),
                Arrangement.Top,
                Alignment.Start
            ) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { BottomSheetDefaults.DragHandle() }
                content()
            }
        }
    }
}

@Composable
fun CueLoading(
    title: String,
    progress: Int? = null,
    details: List<String> = emptyList(),
    cancel: (() -> Unit)? = null
) {
    // The no-op dismiss callback and both dismiss flags disabled mean the dialog closes only when
    // the caller removes it from composition, for example through cancel; usePlatformDefaultWidth
    // false lets the content fill the screen.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // Called inside the dialog content, so LocalView belongs to the dialog and the blur
        // applies to the dialog window.
        GlassWindow()
        val breathing = rememberInfiniteTransition(label = "Logo")
        // Scale pulses between 0.9 and 1.08 every 1050 ms and rotation swings between -5 and 5
        // degrees every 1700 ms; with different periods the two motions drift in and out of phase.
        val scale by breathing.animateFloat(
            initialValue = 0.9f,
            targetValue = 1.08f,
            animationSpec = infiniteRepeatable(tween(1050), RepeatMode.Reverse),
            label = "Atmen"
        )
        val rotation by breathing.animateFloat(
            initialValue = -5f,
            targetValue = 5f,
            animationSpec = infiniteRepeatable(tween(1700), RepeatMode.Reverse),
            label = "Schweben"
        )
        Column(
            Modifier.fillMaxSize().background(Color(0xFF071216).copy(alpha = 0.72f)),
            Arrangement.Center,
            Alignment.CenterHorizontally
        ) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(32.dp))
            // Reading the animated values inside graphicsLayer updates only the layer each frame
            // instead of recomposing the image.
            Image(
                painterResource(R.drawable.cue_emblem),
                "Beispiel-App lädt",
                Modifier.size(112.dp).graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    rotationZ = rotation
                }
            )
            Spacer(Modifier.height(24.dp))
            // Out-of-range values are clamped, so 130 shows "100 %" and -5 shows "0 %"; null hides
            // the number, while the indeterminate spinner below is always shown.
            progress?.let {
                Text(
                    "${it.coerceIn(0, 100)} %",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            CircularProgressIndicator(Modifier.size(32.dp), Color(0xFFACECF2), strokeWidth = 3.dp, trackColor = Color.White.copy(alpha = 0.18f))
            // Only the four most recent details are shown; the slots are positional, so when a new
            // line arrives each slot animates from its old text to the one shifted into it.
            details.takeLast(4).forEach { detail -> AnimatedContent(targetState = detail, label = "Upload bestätigt") { Text(it, color = Color.White, style = MaterialTheme.typography.bodyMedium) } }
            // The cancel button appears only when a callback is given; otherwise the dialog offers
            // no way out.
            cancel?.let {
                Spacer(Modifier.height(28.dp))
                TextButton(it) { Text("Abbrechen", color = Color.White) }
            }
        }
    }
}
