package de.valleza.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun uploadSequentially(
    ids: List<String>,
    send: suspend (String, Int) -> Unit,
    failed: (String, Exception) -> Unit
) {
    ids.forEachIndexed { index, projectId ->
        currentCoroutineContext().ensureActive()
        try {
            send(projectId, index)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed(projectId, error)
        }
    }
}
