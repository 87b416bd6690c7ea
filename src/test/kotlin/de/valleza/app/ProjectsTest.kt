/*
 * Tests the projects workflow on a StudioStore from readyStore, checking both the in-memory lists
 * and the studio.json written to disk. showProjects joins ProjectWorkflow and EditorScreen:
 * editorId chooses the script shown in the editor, and leaving the editor selects that script's
 * project so the list reopens there. The tests click visible labels, assert on the store, and poll
 * the file with waitUntil, since it can be written after the store changes.
 */
package de.valleza.app

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * The file the store persists to; the tests read it to check what survives a restart.
     */
    private val disk = File(ApplicationProvider.getApplicationContext<Application>().filesDir, "studio.json")

    /** The projects tab and the editor joined as StudioApp joins them. */
    private fun showProjects(store: StudioStore, editorId: MutableState<String?> = mutableStateOf(null)) = compose.setContent {
        // The project shown in the list. It is remembered across recompositions and set when the
        // editor closes.
        var selected by remember { mutableStateOf<String?>(null) }
        CueTheme("Dunkel") {
            // If editorId is null or matches no script, the project list is shown.
            val script = store.scripts.find { it.id == editorId.value }
            // The script is looked up again on closing, so a script moved to another project
            // reopens that project and not its old one.
            if (script != null) EditorScreen(script, store, { selected = store.scripts.find { it.id == script.id }?.projectId; editorId.value = null }, {})
            else ProjectWorkflow(store, selected, { editorId.value = it.id }, {}, {})
        }
    }

    @Test
    fun createProjectAndScriptThenEditAndSaveTheText() {
        val store = readyStore()
        showProjects(store)
        compose.onNodeWithText("+ Neues Projekt").performClick()
        compose.onNodeWithText("Projektname").performTextReplacement("Sommer")
        compose.onNodeWithText("Projekt erstellen").performClick()
        compose.onNodeWithText("+ Neues Skript").performClick()
        compose.onNodeWithText("Titel").performTextReplacement("Badesee")
        compose.onNodeWithText("Skripttext").performTextReplacement("# Hook\nAb ins Wasser")
        // The toolbar's save icon stores the script.
        compose.onNodeWithContentDescription("Speichern").performClick()
        val project = store.projects.single { it.name == "Sommer" }
        val script = store.scripts.single { it.projectId == project.id }
        assertEquals("Badesee" to "# Hook\nAb ins Wasser", script.title to script.text)
        // A new script counts as a pending draft.
        assertTrue(script.id in store.pendingDraftIds)
        // The file is polled until the new text shows up in it.
        compose.waitUntil(5_000) { disk.exists() && "Ab ins Wasser" in disk.readText() }
        // Back in the project the script is listed with its number and opens with its text.
        compose.onNodeWithText("001 · Badesee").performClick()
        compose.onNodeWithText("# Hook\nAb ins Wasser").assertIsDisplayed()
        compose.onNodeWithText("  Teleprompter starten").assertIsDisplayed()
        // Moved to another project, the script carries that project's name and person.
        compose.onNodeWithText("  Text bearbeiten").performClick()
        compose.onNodeWithText("Nur Teleprompter").performScrollTo()
        compose.onNodeWithText("Meine Projekte").performClick()
        compose.onNodeWithContentDescription("Speichern").performClick()
        // The target project is not created in this test; the store already holds it.
        val target = store.projects.single { it.name == "Meine Projekte" }
        // Moving the script copies the target project's id, name and person into it.
        assertEquals(listOf(target.id, target.name, target.person), store.scripts.single { it.title == "Badesee" }.let { listOf(it.projectId, it.folder, it.person) })
    }

    @Test
    fun teamScriptWithoutRightsOpensReadOnly() {
        val store = readyStore()
        // An approved member without permissions.
        store.applyTeamStatus(JSONObject("""{"status":"approved","role":"member","userId":"u1","permissions":[]}"""))
        // The project belongs to u2, so for u1 it is someone else's.
        store.syncProjects(JSONArray("""[{"id":"p2","name":"Fremdes Projekt","person":"Bea","ownerUserId":"u2"}]"""))
        // The team script s2 is stored under the local id "team-s2", which is used below.
        store.syncTeam(JSONArray("""[{"id":"s2","title":"Fremdes Skript","text":"Nicht meins","revision":1,"projectId":"p2","sequence":1}]"""))
        val editorId = mutableStateOf<String?>(null)
        showProjects(store, editorId)
        // Other people's team projects are listed only under "Alle".
        compose.onNodeWithText("Fremdes Projekt").assertDoesNotExist()
        // Only the "Alle" filter lists this project.
        compose.onNodeWithText("Alle").performClick()
        compose.onNodeWithText("Fremdes Projekt").performClick()
        compose.onNodeWithText("001 · Fremdes Skript").performClick()
        compose.onNodeWithText("Nur ansehen · Bearbeitung kann die Verwaltung freigeben").assertIsDisplayed()
        compose.onNodeWithText("  Text bearbeiten").assertIsNotEnabled()
        // StudioApp opens the editor read-only, e.g. when recording is asked for without rights.
        compose.runOnIdle { editorId.value = "team-s2" }
        compose.onNodeWithText("Skript ansehen").assertIsDisplayed()
        compose.onNodeWithContentDescription("Speichern").assertIsNotEnabled()
        compose.onNodeWithText("Mit Kamera aufnehmen").assertIsNotEnabled()
    }

    @Test
    fun deletingAProjectRemovesItsScriptsAndTakes() {
        val store = readyStore()
        // The project, a script in it and a take with a real file make up what the delete must
        // clear.
        val project = StudioProject(name = "Weg damit").also(store::saveProject)
        val script = Script(title = "Alt", text = "x", projectId = project.id).also(store::save)
        val file = File(store.takeDirectory, "alt.mp4").apply { writeText("video") }
        store.addTake(Take(scriptId = script.id, title = "Alt", fileName = file.name, scriptSnapshot = "x", durationMs = 1000))
        showProjects(store)
        // A long press shows the delete action, labelled with the project's name; "Löschen"
        // confirms it.
        compose.onNodeWithText("Weg damit").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Projekt löschen: Weg damit").performClick()
        compose.onNodeWithText("Löschen").performClick()
        compose.waitForIdle()
        assertTrue(store.projects.none { it.id == project.id })
        assertTrue(store.scripts.none { it.id == script.id } && store.takes.isEmpty())
        // The take's video file is deleted from disk too.
        assertFalse(file.exists())
    }

    @Test
    fun draggingAFolderReordersAndKeepsTheOrder() {
        val store = readyStore()
        listOf("Eins", "Zwei", "Drei").forEach { store.saveProject(StudioProject(name = it)) }
        // The starting order is read from the store rather than assumed from the order of
        // creation.
        val before = store.projects.map { it.name }
        showProjects(store)
        // A long press first, then a separate drag gesture from the tile's centre.
        compose.onNodeWithText(before[0]).performTouchInput { longClick() }
        // One cell is a third of the root's width, e.g. 100 px for a 300 px root.
        val cell = compose.onRoot().fetchSemanticsNode().size.width / 3f
        // 12 steps add up to 1.2 cells, e.g. 120 px in 10 px steps, which ends past the second
        // tile.
        compose.onNodeWithText(before[0]).performTouchInput { down(center); repeat(12) { moveBy(Offset(cell * 1.2f / 12, 0f)) }; up() }
        compose.waitForIdle()
        // The first two projects swap and the rest stay in place.
        val moved = listOf(before[1], before[0]) + before.drop(2)
        assertEquals(moved, store.projects.map { it.name })
        // Polls studio.json until the names in its "projects" array are in the new order.
        compose.waitUntil(5_000) { JSONObject(disk.readText()).getJSONArray("projects").let { a -> List(a.length()) { a.getJSONObject(it).getString("name") } } == moved }
        // A new store from readyStore sees the same order.
        assertEquals(moved, readyStore().projects.map { it.name })
    }
}
