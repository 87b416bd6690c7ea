/*
 * Polls until cancelled, waiting fifteen minutes between rounds, flags whether latestRelease beats
 * installedCode, and saves its code.
 */
package de.valleza.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal suspend fun checkForUpdatesPeriodically(
    context: Context,
    preferences: SharedPreferences,
    available: MutableState<Boolean>,
) {
    while (true) {
        try {
            val r = latestRelease()
            // True only when the fetched code is strictly greater than installedCode's result.
            available.value = r.code > installedCode(context)
            preferences.edit().putLong(
                "availableCode",
                r.code
            ).apply()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine ends the loop instead of being swallowed
            // below.
            throw e
        } catch (e: Exception) {
            // Failed checks are ignored; the next round tries again.
        }
        delay(15 * 60 * 1000L)
    }
}
