/*
 * When the effect is disposed, closes the painter the state holds at that moment, if any.
 */
package de.valleza.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PainterDisposable(private val painter: MutableState<LayerPainter?>) : DisposableEffectResult {
    override fun dispose() = painter.value?.close().let {}
}
