/*
 * Draws a per-frame overlay onto video frames through Media3's CanvasOverlay. Each frame clears
 * the canvas, draws a transition for the first clip whenever its fade alpha is positive, then
 * paints every layer whose time window holds the frame time. The init check needs the painter to
 * have a bitmap for each referenced asset, and release frees the painter after the base class.
 */
package de.valleza.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.effect.CanvasOverlay

internal class ProjectCanvas(
    val project: EditProject,
    val library: MediaLibrary
) : CanvasOverlay(true) {
    private val painter = LayerPainter(project.layers, library)

    init {
        // Construction fails with IllegalArgumentException if any layer naming an asset has no
        // decoded bitmap; layers with an empty assetId are skipped.
        require(project.layers.filter { it.assetId.isNotEmpty() }
            .all { painter.bitmaps.containsKey(it.assetId) }) {
            "Ein Overlay-Bild fehlt oder kann nicht gelesen werden."
        }
    }

    override fun onDraw(canvas: Canvas, presentationTimeUs: Long) {
        // CLEAR mode resets every pixel, alpha included, to transparent, so only what this frame
        // draws ends up in the overlay.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        project.clips.firstOrNull()?.let { firstClip ->
            val currentMs = presentationTimeUs / 1_000L
            val fadeAlpha = videoFade(firstClip, currentMs)
            if (fadeAlpha > 0f) {
                drawTransition(canvas, transitionAt(firstClip, currentMs), fadeAlpha)
            }
        }
        // The window is half-open and microseconds are truncated: a layer with start 1000 and end
        // 2000 shows at 1_999_999 µs (1999 ms) but not at 2_000_000 µs.
        project.layers.filter {
            presentationTimeUs / 1_000L >= it.start && presentationTimeUs / 1_000L < it.end
        }.forEach { layer ->
            painter.draw(canvas, animatedLayer(layer, presentationTimeUs / 1_000L))
        }
    }

    @Throws(VideoFrameProcessingException::class)
    override fun release() {
        super.release()
        painter.close()
    }
}
