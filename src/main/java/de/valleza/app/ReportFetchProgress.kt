/*
 * Reports received bytes as a fraction of the release size.
 */
package de.valleza.app

internal fun reportFetchProgress(
    progress: (Float) -> Unit,
    received: Long,
    release: AppRelease,
) {
    // Example: 512 of 1024 bytes reports 0.5.
    progress(received.toFloat() / release.size.toFloat())
}
