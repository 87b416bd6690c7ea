/*
 * Disposal result for a Compose effect that clears the window's keep-screen-on flag; a null window
 * is skipped.
 */
package de.valleza.app

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class ClearWindowFlagOnDispose(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
