/*
 * Immutable file record; folder, project, script and creator links default to empty strings when
 * unset.
 */
package de.valleza.app

data class StudioAsset(
    val id: String,
    val name: String,
    val fileName: String,
    val mime: String,
    val folder: String = "",
    val projectId: String = "",
    val scriptId: String = "",
    val mediaFolderId: String = "",
    val creator: String = "",
    val projectName: String = "",
    val scriptTitle: String = ""
)
