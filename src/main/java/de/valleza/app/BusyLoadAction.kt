/*
 * Runs loadAsset with the fixed library, data, asset and error states in a new coroutine of the
 * given scope, with busy set to true while it runs.
 */
package de.valleza.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class BusyLoadAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val library: MediaLibrary,
    private val data: JSONObject,
    private val asset: MutableState<StudioAsset?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            busy.value = true
            try {
                loadAsset(library, data, asset, error)
            } finally {
                busy.value = false
            }
        }
    }
}
