/*
 * Serializes snapshots of projects, scripts, takes and pending draft ids into one JSON root marked
 * version 2, then writes it through the store's disk. Scripts are encoded by the store, while
 * projects and takes are flattened here field by field. The write goes start, write, then either
 * finish or fail. The callback runs only after a finished write.
 */
package de.valleza.app

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun persistSnapshot(
    scriptSnapshot: List<Script>,
    pendingSnapshot: Set<String>,
    store: StudioStore,
    afterWrite: () -> Unit,
    projectSnapshot: List<StudioProject>,
    takeSnapshot: List<Take>
) {
    // Maps script id to project id so takes with a blank projectId can fall back to their script's
    // project. If a script id repeats, the last entry wins.
    val scriptProjects = scriptSnapshot.associate { it.id to it.projectId }
    val root = JSONObject()
        .put("pendingDrafts", JSONArray(pendingSnapshot.toList()))
        .put("projects", JSONArray().apply {
            projectSnapshot.forEach { project ->
                put(
                    JSONObject()
                        .put("id", project.id)
                        .put("name", project.name)
                        .put("person", project.person)
                        .put("ownerUserId", project.ownerUserId)
                )
            }
        })
        .put("version", 2)
        .put("scripts", store.scriptJson(scriptSnapshot))
        .put("takes", JSONArray().apply {
            takeSnapshot.forEach { take ->
                put(
                    JSONObject()
                        .put("id", take.id)
                        .put("scriptId", take.scriptId)
                        .put("title", take.title)
                        .put("fileName", take.fileName)
                        .put("sourceFileName", take.sourceFileName)
                        .put("sourceDurationMs", take.sourceDurationMs)
                        .put("renderPending", take.renderPending)
                        .put("scriptSnapshot", take.scriptSnapshot)
                        .put("durationMs", take.durationMs)
                        .put("createdAt", take.createdAt)
                        .put("starred", take.starred)
                        .put("section", take.section)
                        .put("hasAudio", take.hasAudio)
                        .put(
                            "projectId",
                            // Takes without a project inherit the project of their script.
                            take.projectId.ifBlank { scriptProjects[take.scriptId].orEmpty() }
                        )
                )
            }
        })
    // The output opened here is ended below by finishWrite on success or by failWrite on any
    // exception.
    val output = store.disk.startWrite()
    try {
        // The whole document is encoded as UTF-8 bytes in one write.
        output.write(root.toString().toByteArray(Charsets.UTF_8))
        store.disk.finishWrite(output)
        // Runs only once finishWrite has returned without throwing.
        afterWrite()
    } catch (error: Exception) {
        // Abandons the partial write before the error propagates.
        store.disk.failWrite(output)
        // Rethrows so the caller still sees the original failure.
        throw error
    }
}
