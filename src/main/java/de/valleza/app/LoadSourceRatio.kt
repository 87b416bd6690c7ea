/*
 * Runs readSourceRatio on the IO dispatcher, so the store read that fills sourceRatio stays off
 * the caller's thread.
 */
package de.valleza.app

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSourceRatio(store: StudioStore, take: Take, sourceRatio: MutableFloatState) {
    withContext(Dispatchers.IO) {
        readSourceRatio(
            store,
            take,
            sourceRatio,
        )
    }
}
