/*
 * Value type for a media folder entry; parent, detail and creatorId default to empty.
 */
package de.valleza.app

data class MediaFolderNode(
    val id: String,
    val title: String,
    val kind: String,
    val parent: String = "",
    val detail: String = "",
    val creatorId: String = "",
)
