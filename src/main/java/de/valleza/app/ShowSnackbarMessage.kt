/*
 * Suspending helper that shows a message in the given snackbar state until it is dismissed.
 */
package de.valleza.app

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(snack: SnackbarHostState, message: String) {
    snack.showSnackbar(message)
}
