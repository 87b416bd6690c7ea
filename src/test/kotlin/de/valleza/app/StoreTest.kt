/*
 * Tests StudioStore on the Robolectric app files: the first-start script and reloading from
 * studio.json, backup and restore, edit rights from ownership, team status and server rights, and
 * section splitting. The top-level awaitMain and readyStore helpers are shared across the test
 * files. awaitMain keeps idling the main looper until a condition holds. readyStore returns a new
 * loaded store, so building a second one reads back what the first wrote.
 */
package de.valleza.app

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs the main looper until [done] holds (the store loads and writes on its own coroutines). */
fun awaitMain(done: () -> Boolean) {
    // 10 s of wall time; once it passes, check throws IllegalStateException with timed out.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idle runs what the store's coroutines posted to the main looper, and the short sleep
        // gives background threads time between rounds.
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
    }
}

/**
 * A fresh store on the same app files, returned only once its load has finished.
 */
fun readyStore(): StudioStore = StudioStore(ApplicationProvider.getApplicationContext<Application>()).also { s -> awaitMain { s.ready } }

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so every read builds a new File for studio.json in filesDir.
     */
    private val disk get() = File(app.filesDir, "studio.json")

    @Test
    fun firstStartGivesTheWelcomeScriptAndSavedWorkIsThereForTheNextStart() {
        val store = readyStore()
        // A first start with no saved data gives exactly the welcome script.
        assertEquals(listOf("Dein erster Take"), store.scripts.map { it.title })
        assertEquals(Templates.welcome, store.scripts.single().text)
        val script = Script(title = "Morgenroutine", text = "# Hook\nGuten Morgen")
        store.save(script)
        store.addTake(Take(scriptId = script.id, title = "Morgenroutine", fileName = "a.mp4", scriptSnapshot = script.text, durationMs = 4200))
        // Writes are asynchronous, so the second store is not built until studio.json holds the
        // new take.
        awaitMain { disk.exists() && "a.mp4" in disk.readText() }
        // A second store reads studio.json as a new start would.
        val next = readyStore()
        assertEquals("Guten Morgen", next.scripts.first { it.id == script.id }.text.lines().last())
        assertEquals(4200L, next.takes.single().durationMs)
        // The take was built without a projectId, yet after reload it has the same one as its
        // script.
        assertEquals(next.scripts.first { it.id == script.id }.projectId, next.takes.single().projectId)
    }

    @Test
    fun backupIsReadBackAndBadFilesAreRefused() = runBlocking {
        val store = readyStore()
        store.save(Script(title = "Gesichert", text = "Text"))
        val file = File(app.cacheDir, "backup.json")
        var notice = ""
        // The callback receives the user-facing notice.
        runBackup(store, app, Uri.fromFile(file)) { notice = it }
        assertTrue(notice.startsWith("Skripte und Beitragstexte wurden gesichert"))
        runRestore(store, app, Uri.fromFile(file)) { notice = it }
        // Restore imports every project in the backup as a new copy, so the saved script now
        // exists twice.
        assertEquals("2 Projekte als neue Kopien importiert.", notice)
        assertEquals(2, store.scripts.count { it.title == "Gesichert" })
        file.writeText("kein Backup")
        // Content that is not a backup leaves the failure in store.error rather than in the
        // notice.
        runRestore(store, app, Uri.fromFile(file)) { notice = it }
        assertTrue(store.error!!.startsWith("Import fehlgeschlagen: "))
        file.writeText("x".repeat(10_000_000))
        // 10,000,000 bytes are refused by size, with their own message.
        runRestore(store, app, Uri.fromFile(file)) { notice = it }
        assertEquals("Import fehlgeschlagen: Sicherung zu groß", store.error)
    }

    @Test
    fun editRightsFollowOwnershipServerRightsAndRole() {
        val store = readyStore()
        val local = StudioProject(name = "Lokal")
        val own = StudioProject(id = "team-p1", name = "Eigen", ownerUserId = "u1")
        val other = StudioProject(id = "team-p2", name = "Fremd", ownerUserId = "u2")
        store.saveProject(local); store.saveProject(own); store.saveProject(other)
        val foreign = Script(id = "team-s2", projectId = other.id)
        // A project without an owner is editable without any team status.
        assertTrue(store.canEditProject(local))
        // A team project is not editable before the team status names the user, even though u1
        // owns it.
        assertFalse(store.canEditProject(own))
        // Approved member u1 may edit the project u1 owns but not the one owned by u2.
        store.applyTeamStatus(JSONObject("""{"status":"approved","role":"member","userId":"u1","permissions":[]}"""))
        assertTrue(store.canEditProject(own))
        assertFalse(store.canEditProject(other))
        assertTrue(store.canEditScript(Script(id = "team-s1", projectId = own.id)))
        assertFalse(store.canEditScript(foreign))
        // Server rights use ids without the team- prefix and apply to team-s2 and team-p2: the
        // script becomes editable while its project stays read-only.
        store.syncAccess(JSONObject("""{"scripts":[{"id":"s2","canEdit":true}],"projects":[{"id":"p2","canEdit":false}]}"""))
        assertTrue(store.canEditScript(foreign))
        assertFalse(store.canEditProject(other))
        // A later status with another userId leaves teamUserId at u1.
        store.applyTeamStatus(JSONObject("""{"status":"approved","role":"owner","userId":"u9"}"""))
        assertEquals("u1", store.teamUserId)
        store.applyTeamStatus(JSONObject("""{"status":"approved","role":"manager","userId":"u1"}"""))
        // With the manager role, a script in the local project is not editable.
        assertFalse(store.canEditScript(Script(projectId = local.id)))
    }

    @Test
    fun sectionsSplitOnHeadings() {
        // Text without a heading becomes one section titled Gesamtes Skript.
        assertEquals(listOf(Section("Gesamtes Skript", "Nur Text")), ScriptTools.sections("Nur Text"))
        val parts = ScriptTools.sections("Vorweg\n# Hook\nErste Zeile\n# Schluss\nTschüss")
        // Text before the first heading gets the section title Einstieg.
        assertEquals(listOf("Einstieg", "Hook", "Schluss"), parts.map { it.title })
        // A section's text keeps its heading line.
        assertEquals("# Hook\nErste Zeile", parts[1].text)
    }
}
