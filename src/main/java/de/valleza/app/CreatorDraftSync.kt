/*
 * Sends locally pending script drafts to the creator-drafts endpoint. Every call to
 * flushCreatorDrafts runs under one shared mutex, so concurrent flushes run one after another.
 * Each flush first refreshes the profile, then checks team state, then posts each pending draft.
 * Each post carries the draft's project mapped to its remote id and the draft's revision, and the
 * server's reply goes to store.acceptedDraft. A failed draft is reported through draftSyncError
 * and the loop moves on; cancellation is always rethrown.
 */
package de.valleza.app

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * One lock at file level, shared by all flushes.
 */
private val draftSyncLock = Mutex()

// Remote project id: team ids lose their prefix, UUID ids are kept, any other id gets a
// name-based UUID derived from user and project id.
fun remoteProjectId(project: StudioProject, userId: String): String =
    if (project.id.startsWith("team-")) project.id.removePrefix("team-")
    else project.id.runCatching { UUID.fromString(this).toString() }
    .getOrElse { UUID.nameUUIDFromBytes("$userId/${project.id}".toByteArray()).toString() }

suspend fun flushCreatorDrafts(store: StudioStore) {
    draftSyncLock.withLock {
        // Returns without any network call when the store is not ready or nothing is pending.
        if (!store.ready || store.pendingDraftIds.isEmpty()) return
        try {
            refreshProfile(store)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other refresh failure ends this flush silently, without posting drafts.
            return
        }
        // Team state is checked only after the profile refresh has applied.
        if (!store.teamConnected || store.managerOnly || store.needsRoleCheck) return
        // Iterates over a snapshot, so changes to the pending set during the loop do not affect
        // it.
        for (id in store.pendingDraftIds.toList()) {
            // A draft whose script or project cannot be found is skipped without an error.
            val script = store.scripts.firstOrNull { it.id == id } ?: continue
            val project = store.projects.firstOrNull { it.id == script.projectId } ?: continue
            // The id loses its team- prefix, and the channel "Freies Format" is sent as "Andere".
            val draft = JSONObject()
                .put("id", script.id.removePrefix("team-"))
                .put("projectId", remoteProjectId(project, store.teamUserId))
                .put("projectName", project.name)
                .put("title", script.title).put("text", script.text)
                .put("caption", script.caption).put("swipeHook", script.swipeHook)
                .put("channel", if (script.channel == "Freies Format") "Andere" else script.channel)
                .put("revision", script.teamRevision)
            try {
                // The cast requires an object reply; any other type throws and is handled below as
                // a failure of this draft.
                val accepted = profileRequest("/api/creator-drafts", "POST",
                    draft.toString().toByteArray()) as JSONObject
                // revision and projectId must be in the reply or getInt and getString throw; a
                // missing sequence becomes 0.
                store.acceptedDraft(
                    script, accepted.getInt("revision"), accepted.getString("projectId"),
                    accepted.optInt("sequence"),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Report the failure and continue with the next draft.
                store.draftSyncError("Noch nicht im Team gespeichert: " + (error.localizedMessage ?: ""))
            }
        }
    }
}
