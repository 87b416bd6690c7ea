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

// Takes the view out of the state, so the screen state no longer keeps it alive.
private fun readView(viewState: MutableState<WebView?>): WebView? = viewState.value.also { viewState.value = null }
