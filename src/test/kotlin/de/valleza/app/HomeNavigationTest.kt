/*
 * Checks the home screen and the new-video sheet on a StudioStore built by readyStore, while team
 * and update stubs run. Tests render either the whole StudioApp through app or a single
 * NewVideoSheet, act on the UI, and then check the store's state and what it wrote to the prompter
 * preferences. The cases cover a template landing in a writable project, a picked script starting
 * a recording, a settings preset and its reset, and dragging the home sections into a new order.
 */
package de.valleza.app

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// A phone-sized window, so both home sections are on screen; native graphics, as the new-video
// sheet copies the window behind it.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeNavigationTest {
    @get:Rule val compose = createComposeRule()
    /**
     * These are initialised per test instance, so each test gets fresh stubs, which stop() closes
     * after it.
     */
    private val team = TeamServerStub().start().also { System.setProperty("valleza.teamUrl", it.url) }
    private val updates = UpdateServerStub(ByteArray(0), 1).start()
    private val prefs = ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("prompter", 0)

    @After fun stop() { team.stop(); updates.stop() }

    /**
     * Defaults to a fresh readyStore, themes the UI with the store's own themeMode and returns the
     * store for assertions.
     */
    private fun app(store: StudioStore = readyStore()) = store.also { compose.setContent { CueTheme(it.themeMode) { StudioApp(it) } } }
    /**
     * This is the top edge in root coordinates; comparing two of them tells which text sits higher
     * on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun templateCreatesAScriptInAWritableProjectAndOpensTheEditor() {
        val store = readyStore()
        // The only project belongs to another team member, so the sheet first makes "Meine Projekte".
        store.removeItem("project", store.projects.single().id)
        store.syncProjects(JSONArray("""[{"id":"p2","name":"Fremdes Projekt","person":"Bea","ownerUserId":"u2"}]"""))
        app(store)
        compose.onNodeWithContentDescription("Neues Video").performClick()
        compose.onNodeWithText("Reel · Wissen teilen").performClick()
        // single also proves that the template made exactly one script with that title.
        val script = store.scripts.single { it.title == "Reel · Wissen teilen" }
        val project = store.projects.single { it.id == script.projectId }
        assertEquals(Templates.items["Reel · Wissen teilen"], script.text)
        assertEquals("Meine Projekte" to "Meine Projekte", project.name to script.folder)
        compose.onNodeWithContentDescription("Speichern").assertIsDisplayed()
    }

    @Test fun pickingAScriptInTheSheetStartsRecordingIt() {
        val store = readyStore()
        var started: Script? = null
        // Only the last lambda records anything: it receives the script that the sheet starts.
        compose.setContent { CueTheme("Dunkel") { NewVideoSheet(store, {}, {}, { started = it }) } }
        compose.onNodeWithText("Meine Projekte").performClick()
        compose.onNodeWithText("001 · Dein erster Take").performClick()
        assertEquals(store.scripts.single(), started)
    }

    @Test fun aChangedSettingIsInTheStoreAndInPrefs() {
        val store = app()
        compose.onNodeWithText("Einstellungen").performClick()
        // The Social preset must set font size 44 and line spacing 1.5; performScrollTo first
        // brings the row on screen.
        compose.onNodeWithText("Social").performScrollTo().performClick()
        assertEquals(44f to 1.5f, store.settings.fontSize to store.settings.lineSpacing)
        // The 0f defaults make a missing key fail instead of passing.
        assertEquals(44f to 1.5f, prefs.getFloat("font", 0f) to prefs.getFloat("spacing", 0f))
        compose.onNodeWithText("Einstellungen zurücksetzen").performScrollTo().performClick()
        compose.onNodeWithText("Zurücksetzen").performClick()
        assertEquals(PromptSettings(), store.settings)
        // After the reset the stored font is 30 again, which matches the default PromptSettings
        // asserted just above.
        assertEquals(30f, prefs.getFloat("font", 0f))
    }

    @Test fun homeSectionsSwapByDragAndAProjectOpensOnTheProjectsTab() {
        val store = app()
        assertTrue(top("Deine Projekte") < top("Neuigkeiten"))
        compose.onNodeWithText("Deine Projekte").performTouchInput {
            // The 1 s still hold is the long press that starts the drag; four 80 px steps then
            // move the section 320 px down, past the news section.
            down(center); moveBy(Offset.Zero, delayMillis = 1_000); repeat(4) { moveBy(Offset(0f, 80f)) }; up()
        }
        assertTrue(store.homeNewsFirst && prefs.getBoolean("homeNewsFirst", false))
        assertTrue(top("Neuigkeiten") < top("Deine Projekte"))
        compose.onNodeWithText("Fertig").performClick()
        compose.onNodeWithText("Bereich gedrückt halten und verschieben").assertDoesNotExist()
        compose.onNodeWithText("Meine Projekte").performClick()
        compose.onNodeWithText("PROJEKTE").assertIsDisplayed()
        // The Projekte tab showed + Neues Projekt in AppStartTest, so its absence here indicates
        // that the tab opened the project rather than the project list.
        compose.onNodeWithText("+ Neues Projekt").assertDoesNotExist()
    }
}
