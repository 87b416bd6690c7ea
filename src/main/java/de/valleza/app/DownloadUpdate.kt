/*
 * Fetches a release file while reporting progress, then asks to install it, with status text kept
 * in message.
 */
package de.valleza.app

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun downloadUpdate(
    context: Context,
    release: AppRelease,
    progress: MutableFloatState,
    ready: MutableState<File?>,
    message: MutableState<String>,
    permission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    busy: MutableState<Boolean>,
) {
    try {
        // ready is set only after fetchUpdate returns, and each progress callback value is written
        // straight into progress.
        ready.value = fetchUpdate(context, release) { progress.floatValue = it }
        message.value = "Download geprüft. Bereit zur Installation."
        // Reached only after a successful fetch, so ready already holds the file.
        requestInstall(context, permission, ready, message)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Uses the exception's own message, or a German fallback when it has none.
        message.value = error.localizedMessage ?: "Download fehlgeschlagen."
    } finally {
        // Runs on success, failure and cancellation alike.
        busy.value = false
    }
}
