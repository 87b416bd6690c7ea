/*
 * Renders video layers, which are either images or wrapped text, onto an Android Canvas. Position,
 * width and rotation are given as fractions of the frame. The constructor decodes each referenced
 * image once into a downsampled bitmap. height and draw share one Paint whose text size, typeface,
 * colors and style each call reconfigures. close recycles the bitmaps, after which image layers no
 * longer draw.
 */
package de.valleza.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.io.Closeable

class LayerPainter(layers: List<VideoLayer>, library: MediaLibrary) : Closeable {
    /**
     * Decoded bitmaps keyed by asset id; layers that share an asset share one bitmap.
     */
    val bitmaps = mutableMapOf<String, Bitmap>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    init {
        // Layers with no asset id, or whose asset is not found in the library, get no bitmap.
        layers.filter { it.assetId.isNotEmpty() }.distinctBy { it.assetId }.forEach { layer ->
            val asset = library.assets.firstOrNull { it.id == layer.assetId } ?: return@forEach
            val path = library.file(asset).absolutePath
            // The first decode reads only the image size, without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            // Downsample until both sides fit within 1536 px
            var sample = 1
            // A 4000 by 3000 image goes to sample 2, which is 2000 wide, then to 4, which gives
            // 1000 by 750.
            while (bounds.outWidth / sample > 1536 || bounds.outHeight / sample > 1536) sample *= 2
            // If decoding returns null, no entry is stored and the layer draws nothing.
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })?.let { bitmaps[layer.assetId] = it }
        }
    }

    fun height(layer: VideoLayer, width: Float): Float {
        val bitmap = bitmaps[layer.assetId]
        // Image height follows the bitmap's aspect ratio at the layer's share of the width,
        // matching what draw uses.
        if (bitmap != null) return width * layer.width * bitmap.height / bitmap.width
        prepare(layer, width)
        // prepare must run first because lines measures with the current text size; three lines at
        // a text size of 48.6 give about 175.
        return lines(layer, width).size * paint.textSize * 1.2f
    }

    private fun prepare(layer: VideoLayer, width: Float) {
        // At width 1080, layer width 0.65 and fontScale 1, the text size is 48.6.
        paint.textSize = width * 0.045f * (layer.width / 0.65f) * layer.fontScale
        paint.typeface = Typeface.create(layer.font, Typeface.BOLD)
        paint.textAlign = Paint.Align.CENTER
    }

    private fun lines(layer: VideoLayer, width: Float): List<String> = buildList {
        layer.text.split('\n').forEach { paragraph ->
            var current = ""
            paragraph.split(' ').forEach { word ->
                val next = if (current.isEmpty()) word else "$current $word"
                // Greedy wrapping: a word that is wider than the layer on its own still gets its
                // own line, because current is empty.
                if (paint.measureText(next) > layer.width * width && current.isNotEmpty()) {
                    add(current)
                    current = word
                } else current = next
            }
            // Every paragraph adds at least one line, so an empty paragraph keeps a blank line.
            add(current)
        }
    }

    fun draw(canvas: Canvas, layer: VideoLayer, frameWidth: Float = canvas.width.toFloat(), frameHeight: Float = canvas.height.toFloat()) {
        paint.color = layer.color
        // Setting a color replaces the alpha, so alpha is reapplied after every color change
        // below.
        paint.alpha = (layer.alpha * 255).toInt()
        paint.clearShadowLayer()
        val layerWidth = frameWidth * layer.width
        val centerX = frameWidth * layer.x
        val centerY = frameHeight * layer.y
        // Rotation is about the layer's center; restore undoes it so later draws on the canvas are
        // unaffected.
        canvas.save()
        canvas.rotate(layer.rotation, centerX, centerY)
        if (layer.assetId.isNotEmpty()) {
            val bitmap = bitmaps[layer.assetId]
            if (bitmap != null) {
                val layerHeight = layerWidth * bitmap.height / bitmap.width
                canvas.drawBitmap(bitmap, null, RectF(centerX - layerWidth / 2, centerY - layerHeight / 2, centerX + layerWidth / 2, centerY + layerHeight / 2), paint)
            }
        } else {
            prepare(layer, frameWidth)
            // The shadow is 12 percent of the text size and offset 2 px down; it is cleared
            // afterwards so it does not carry into later draws.
            if (layer.shadow) paint.setShadowLayer(paint.textSize * 0.12f, 0f, 2f, Color.BLACK)
            val textLines = lines(layer, frameWidth)
            textLines.forEachIndexed { index, line ->
                val y = centerY + (index - (textLines.lastIndex / 2f)) * paint.textSize * 1.2f - (paint.descent() + paint.ascent()) / 2
                if (layer.outlineWidth > 0) {
                    // The outline is drawn first, so the fill covers its inner half.
                    paint.style = Paint.Style.STROKE
                    paint.strokeJoin = Paint.Join.ROUND
                    paint.strokeWidth = paint.textSize * layer.outlineWidth
                    paint.color = layer.outlineColor
                    paint.alpha = (layer.alpha * 255).toInt()
                    canvas.drawText(line, centerX, y, paint)
                }
                paint.style = Paint.Style.FILL
                paint.color = layer.color
                paint.alpha = (layer.alpha * 255).toInt()
                canvas.drawText(line, centerX, y, paint)
            }
            paint.clearShadowLayer()
        }
        canvas.restore()
    }

    /**
     * After close, draw skips image layers, and height falls back to measuring their text.
     */
    override fun close() { bitmaps.values.forEach(Bitmap::recycle); bitmaps.clear() }
}
