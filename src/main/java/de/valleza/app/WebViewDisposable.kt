package de.valleza.app

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WebViewDisposable(
    private val viewState: MutableState<WebView?>,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; a null view means nothing was created, so nothing
     * is destroyed.
     */
    override fun dispose() {
        readView(viewState)?.destroy()
    }
}
