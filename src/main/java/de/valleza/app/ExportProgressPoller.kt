/*
 * Copies the exporter's progress into state every 250 ms while busy stays true, using 0 for null.
 */
package de.valleza.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun pollExportProgress(exporter: VideoExporter, busy: MutableState<Boolean>, progress: MutableState<Int>) {
    while (busy.value) {
        progress.value = exporter.progress() ?: 0
        delay(250)
    }
}
