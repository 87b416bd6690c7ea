package de.valleza.app

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * Installed by UI code to claim remote keys; returning true marks a key as handled and keeps it
 * away from the default handling.
 */
class MainActivity : ComponentActivity() {
    var remoteHandler: ((Int) -> Boolean)? = null
    private val consumedKeys = mutableSetOf<Int>()

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A key taken by the remote handler stays swallowed for its repeats and its key-up.
        if (event.repeatCount == 0 && remoteHandler?.invoke(keyCode) == true) {
            consumedKeys += keyCode
            return true
        }
        // Without this, a held key's repeats would fall through to default handling after the
        // first press was claimed.
        if (keyCode in consumedKeys) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Key-up clears the mark, so the next press of that key is offered to the handler again.
        if (consumedKeys.remove(keyCode)) return true
        return super.onKeyUp(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.rgb(16, 18, 16)),
        )
        setContent {
            ValleZaRoot()
        }
    }
}
