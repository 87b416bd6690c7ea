/*
 * Shows CueLoading alone in the dark theme and checks four things: its title, the emblem under its
 * content description, the progress as a percentage, and that Abbrechen calls the cancel lambda.
 */
package de.valleza.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildSetupTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun loadingDialogDrawsTheEmblemAndCancels() {
        var cancelled = false
        // progress = 40 must read as "40 %" on screen; cancel only flips the local flag that is
        // checked at the end.
        compose.setContent { CueTheme("Dunkel") { CueLoading("Video wird exportiert", progress = 40, cancel = { cancelled = true }) } }
        compose.onNodeWithText("Video wird exportiert").assertIsDisplayed()
        compose.onNodeWithContentDescription("Beispiel-App lädt").assertIsDisplayed()
        compose.onNodeWithText("40 %").assertIsDisplayed()
        compose.onNodeWithText("Abbrechen").performClick()
        assertTrue(cancelled)
    }
}
