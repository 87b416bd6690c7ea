/*
 * Value object for a batch upload's state: counts, progress, current item, finished entries and
 * status message.
 */
package de.valleza.app

data class BatchUploadState(
    val active: Boolean = false,
    val total: Int = 0,
    val completed: Int = 0,
    val progress: Int = 0,
    val current: String = "",
    val finished: List<String> = emptyList(),
    val message: String = "",
)
