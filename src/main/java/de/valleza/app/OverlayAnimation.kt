/*
 * Scales an overlay's width for the pop animation and fades its alpha through layerEnvelope.
 */
package de.valleza.app

fun animatedLayer(layer: VideoLayer, time: Long): VideoLayer {
    val elapsed = (time - layer.start).coerceAtLeast(0L).toFloat()
    val pop = if (layer.animation != "pop") 1f else when {
        // Width rises from .45 to 1.22 over 130 units, then eases back to 1.
        elapsed < 130f -> .45f + .77f * elapsed / 130f
        elapsed < 260f -> 1.22f - .22f * (elapsed - 130f) / 130f
        else -> 1f
    }
    return layer.copy(width = layer.width * pop, alpha = layer.alpha * layerEnvelope(layer, time))
}
