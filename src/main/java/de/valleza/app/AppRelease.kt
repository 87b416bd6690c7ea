/*
 * Holds one app release's code, name, url, sha256 and size values.
 */
package de.valleza.app

data class AppRelease(
    val code: Long,
    val name: String,
    val url: String,
    val sha256: String,
    val size: Long,
)
