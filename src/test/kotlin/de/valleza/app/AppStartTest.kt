/*
 * Launches MainActivity under Robolectric while a team server stub and an update server stub run,
 * then walks through the first start. It checks the home screen with its seeded script, each
 * bottom-bar tab, and an error message posted on the StudioStore. The store comes from the
 * activity's ViewModelProvider, so the test can read its scripts and write its error while the UI
 * reacts to them. Both stubs are stopped in finally, so a failed assertion does not leave their
 * servers running.
 */
package de.valleza.app

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * An empty rule sets no content of its own; it tests whatever the activity launched below
     * composes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun firstStartShowsHomeTheBarReachesEachScreenAndAnErrorShowsOnce() {
        // The property is set before the launch, so it already holds the stub's url when the
        // activity starts.
        val team = TeamServerStub().start().also { System.setProperty("valleza.teamUrl", it.url) }
        val updates = UpdateServerStub(ByteArray(0), 1).start()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                var store: StudioStore? = null
                scenario.onActivity { store = ViewModelProvider(it)[StudioStore::class.java] }
                // The store loads on an IO thread, which Compose's idle wait does not cover.
                compose.waitUntil(10_000) { compose.onAllNodesWithText("1 Skripte").fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("Deine Projekte").assertIsDisplayed()
                compose.onNodeWithText("1 Skripte").assertIsDisplayed()
                assertEquals(listOf("Dein erster Take"), store!!.scripts.map { it.title })
                // The store works on this test's own Application, not on one an earlier test made.
                assertSame(ApplicationProvider.getApplicationContext<Application>(), store!!.getApplication())
                compose.onNodeWithText("Projekte").performClick()
                compose.onNodeWithText("+ Neues Projekt").assertIsDisplayed()
                compose.onNodeWithText("Bibliothek").performClick()
                compose.onNodeWithText("Medien importieren").assertIsDisplayed()
                compose.onNodeWithText("Einstellungen").performClick()
                compose.onNodeWithText("Dein Studio").assertIsDisplayed()
                compose.onNodeWithText("Home").performClick()
                store!!.error = "Speichern fehlgeschlagen: Test"
                compose.waitUntil(5_000) { compose.onAllNodesWithText("Speichern fehlgeschlagen: Test").fetchSemanticsNodes().isNotEmpty() }
                // Exactly one node means the message is shown once and not duplicated.
                assertEquals(1, compose.onAllNodesWithText("Speichern fehlgeschlagen: Test").fetchSemanticsNodes().size)
                // The test never clears error itself, so this waits for something else to reset it
                // to null, and the next wait waits for the text to leave the tree.
                compose.waitUntil(10_000) { store!!.error == null }
                compose.waitUntil(10_000) { compose.onAllNodesWithText("Speichern fehlgeschlagen: Test").fetchSemanticsNodes().isEmpty() }
                // Moving the clock 5 s further and still finding no node shows that the message
                // does not come back.
                compose.mainClock.advanceTimeBy(5_000)
                assertEquals(0, compose.onAllNodesWithText("Speichern fehlgeschlagen: Test").fetchSemanticsNodes().size)
            }
        } finally { team.stop(); updates.stop() }
    }
}
