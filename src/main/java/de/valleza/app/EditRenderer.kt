package de.valleza.app

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.media3.common.Effect
import androidx.media3.effect.Brightness
import androidx.media3.effect.Contrast
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.RgbFilter
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Maps the project's ratio, colour and output settings onto Media3 effects.
 * Layers and clip fades are drawn by a canvas overlay.
 */
fun projectEffects(project: EditProject, library: MediaLibrary): List<Effect> {
    val effects = mutableListOf<Effect>()
    val ratio = when (project.ratio) {
        "1:1" -> 1f; "4:5" -> 4f / 5f; "16:9" -> 16f / 9f; "9:16" -> 9f / 16f
        else -> null
    }
    // An unrecognised ratio adds no Presentation, so the source aspect ratio is kept.
    if (ratio != null)
        effects += Presentation.createForAspectRatio(
            ratio,
            if (project.crop) Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP
            else Presentation.LAYOUT_SCALE_TO_FIT,
        )
    if (project.brightness != 0f) effects += Brightness(project.brightness)
    if (project.contrast != 0f) effects += Contrast(project.contrast)
    if (project.monochrome) effects += RgbFilter.createGrayscaleFilter()
    // Height scaling is added after the aspect ratio and colour effects, so the output is resized
    // last.
    if (project.outputHeight > 0) effects += Presentation.createForHeight(project.outputHeight)
    val hasFades = project.clips.any { it.fadeIn > 0 || it.fadeOut > 0 }
    if (project.layers.isNotEmpty() || hasFades)
        // The canvas overlay is only added when layers or clip fades need drawing. Otherwise
        // frames skip it.
        effects += OverlayEffect(listOf(ProjectCanvas(project, library)))
    return effects
}

/** Opacity of a layer at time [t], ramping over its fade-in and fade-out. */
fun layerEnvelope(l: VideoLayer, t: Long): Float = min(
    if (l.fadeIn > 0) ((t - l.start).toFloat() / l.fadeIn).coerceIn(0f, 1f) else 1f,
    if (l.fadeOut > 0) ((l.end - t).toFloat() / l.fadeOut).coerceIn(0f, 1f) else 1f,
)

/** Strength of the fade colour at clip-local time [t]; full at the clip's faded edges. */
fun videoFade(c: VideoClip, t: Long): Float = max(
    if (c.fadeIn > 0) (1 - t.toFloat() / c.fadeIn).coerceIn(0f, 1f) else 0f,
    if (c.fadeOut > 0) (1 - (c.end - c.start - t).toFloat() / c.fadeOut).coerceIn(0f, 1f) else 0f,
)

fun drawTransition(canvas: Canvas, clip: VideoClip, amount: Float, w: Float = canvas.width.toFloat(), h: Float = canvas.height.toFloat()) {
    val save = canvas.save()
    // The transition is limited to the given w × h, which may be smaller than the canvas.
    canvas.clipRect(0f, 0f, w, h)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = clip.fadeColor }
    when (clip.fadeStyle) {
        "wipe" -> canvas.drawRect(0f, 0f, w * amount, h, paint)
        "iris" -> {
            // The offscreen layer keeps CLEAR from erasing only the fade colour. Without it, the
            // circle would also punch through the video frame underneath.
            val layer = canvas.saveLayer(null, null)
            canvas.drawColor(clip.fadeColor)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            // Half the diagonal reaches the corners, so at amount 0 the hole covers the whole
            // frame and at 1 it closes to nothing. For example, 1920×1080 at amount 0.5 gives a
            // radius of about 551.
            val r = hypot(w, h) / 2f * (1f - amount)
            canvas.drawCircle(w / 2f, h / 2f, r, paint)
            canvas.restoreToCount(layer)
        }
        else -> canvas.drawColor((clip.fadeColor and 0xffffff) or ((255 * amount).toInt() shl 24))
    }
    canvas.restoreToCount(save)
}

/** Within the fade-out span, the clip's outgoing colour and style replace the incoming ones. */
fun transitionAt(c: VideoClip, t: Long): VideoClip =
    if (c.fadeOut > 0 && t > c.end - c.start - c.fadeOut)
        /**
         * All other clip fields carry over unchanged. Only the colour and style are swapped.
         */
        c.copy(
            fadeColor = c.fadeOutColor,
            fadeStyle = c.fadeOutStyle,
        )
    else c
