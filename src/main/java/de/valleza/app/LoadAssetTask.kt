/*
 * Wraps one loadAsset call, with fixed library, data and result states, as a suspending function
 * that takes a CoroutineScope.
 */
package de.valleza.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class LoadAssetTask(
    private val library: MediaLibrary,
    private val data: JSONObject,
    private val asset: MutableState<StudioAsset?>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument goes unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loadAsset(library, data, asset, error)
    }
}
