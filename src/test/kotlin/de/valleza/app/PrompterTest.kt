/*
 * Exercises the prompter studio screen in MainActivity under Robolectric: choosing a script
 * section in the settings sheet, countdown and scrolling, remote keys, saving the swipe hook, the
 * camera failure path and the automatic overlay matcher. Each UI test first calls studio(), which
 * waits for the activity's StudioStore, saves the script and settings there and swaps the activity
 * content for StudioScreen. After that, scrolled() reads the prompter's offset and key() sends
 * keys through the activity. Timing checks turn mainClock.autoAdvance off and move the clock
 * themselves. The two matcher tests call AutomaticOverlayMatcher directly, with timestamps in
 * milliseconds.
 */
package de.valleza.app

import android.Manifest
import android.app.Application
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the settings sheet copies the window (PixelCopy)
class PrompterTest {
    /**
     * The rule launches MainActivity, so studio() can take the activity's ViewModel store and
     * key() can call the activity's real onKeyDown and onKeyUp.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Two headed sections: Einstieg with one line and Angebot with 60 numbered lines, so the
     * Angebot section alone is long enough to scroll and the sheet can list both titles.
     */
    private val text = "# Einstieg\nHallo und willkommen.\n# Angebot\n" + List(60) { "Zeile $it über den Tarif." }.joinToString("\n")

    /** StudioScreen as StudioApp shows it, on the activity's own store, with the script saved there. */
    private fun studio(cameraMode: Boolean = false, settings: (PromptSettings) -> PromptSettings = { it }): Pair<StudioStore, Script> {
        val store = ViewModelProvider(compose.activity)[StudioStore::class.java]
        // Waits for the store's load to finish before anything is saved to it.
        awaitMain { store.ready }
        val script = Script(title = "Stromtarif", text = text)
        // Both writes run on the UI thread; the settings lambda gets the store's current settings,
        // so a test changes only the fields it copies, such as countdown = 3.
        compose.runOnUiThread { store.saveDraft(script); store.updateSettings(settings(store.settings)) }
        // MainActivity has set its own content already; the studio takes its place.
        compose.runOnUiThread { compose.activity.setContent { CueTheme("Dunkel") { StudioScreen(script, store, cameraMode, {}, {}) } } }
        // Lets the new composition settle so the first node query sees StudioScreen rather than
        // MainActivity's own content.
        compose.waitForIdle()
        return store to script
    }

    /** The settings sheet's page scrolls by touch (performScrollTo only moves the chip row inside it). */
    private fun swipeSheetUp() = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasAnyAncestor(isDialog()))
        .performTouchInput { swipeUp() }

    /**
     * Reads the prompter's vertical scroll offset from its semantics, in pixels, where 0f is the
     * top of the text.
     */
    private fun scrolled() = compose.onNodeWithTag("prompter-scroll").fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value()

    /**
     * Sends a down and then an up event for the key on the UI thread and returns what onKeyDown
     * returned, that is whether the activity took the key; false means it was not handled there.
     */
    private fun key(code: Int): Boolean = compose.runOnUiThread {
        compose.activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)).also { compose.activity.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code)) }
    }.also { compose.waitForIdle() }

    @Test
    fun prompterShowsTheChosenSection() {
        // Default settings, camera off.
        studio()
        compose.onNodeWithText("Einstellungen").performClick()
        // Swipes the sheet's page up so the section choices are on screen for assertIsDisplayed.
        swipeSheetUp()
        compose.onNodeWithText("Gesamt").assertIsDisplayed()
        compose.onNodeWithText("Einstieg").assertIsDisplayed()
        // Besides Gesamt for the whole script there is one choice per heading; picking Angebot
        // limits the prompter to that section.
        compose.onNodeWithText("Angebot").performClick()
        // A tap on the scrim above the sheet closes it.
        compose.onNodeWithContentDescription("Close sheet").performTouchInput { click(Offset(centerX, 10f)) }
        compose.onNodeWithText("Zeile 0 über den Tarif.", substring = true).assertIsDisplayed()
        // The Einstieg line is not merely off screen but absent, so the prompter holds only the
        // chosen section.
        compose.onNodeWithText("Hallo und willkommen.", substring = true).assertDoesNotExist()
    }

    @Test
    fun startCountsDownThenScrollsUntilStopp() {
        // A three-second countdown before scrolling starts.
        studio { it.copy(countdown = 3) }
        compose.onNodeWithText("Start").performScrollTo()
        // With autoAdvance off, the composition clock moves only when the test advances it, so the
        // countdown and the scroll are stepped deterministically.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Start").performClick()
        compose.mainClock.advanceTimeBy(100)
        compose.waitForIdle()
        // 100 ms after Start the countdown shows 3 and the text has not moved yet.
        compose.onNodeWithText("3").assertIsDisplayed()
        assertEquals(0f, scrolled())
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()
        // After 3,100 ms in all, the countdown is gone.
        compose.onNodeWithText("3").assertDoesNotExist()
        compose.mainClock.advanceTimeBy(2_000)
        // Two further seconds of scrolling leave the offset above 0.
        assertTrue(scrolled() > 0f)
        compose.onNodeWithText("Stopp").performClick()
        // One frame lets the stop take effect before the offset is captured; a further second must
        // not change it.
        compose.mainClock.advanceTimeByFrame()
        val stopped = scrolled()
        compose.mainClock.advanceTimeBy(1_000)
        assertEquals(stopped, scrolled())
    }

    @Test
    fun remoteKeysStartStepAndChangeTheSpeedAsRemoteSetupSays() {
        // Speed starts 2 below 120 and the countdown is off, so play starts scrolling at once.
        val (store, _) = studio { it.copy(speed = 118f, countdown = 0) }
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP))
        // The key is consumed, and one step up from 118 lands on 120.
        assertEquals(120f, store.settings.speed)
        key(KeyEvent.KEYCODE_VOLUME_UP)
        // A second step up stays at 120, so 120 caps the speed here.
        assertEquals(120f, store.settings.speed)
        key(KeyEvent.KEYCODE_VOLUME_DOWN)
        // One step down from 120 gives 116.
        assertEquals(116f, store.settings.speed)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        val step = scrolled()
        // DPAD_RIGHT moves the text by 250 dp, converted to pixels with the display density,
        // within 1 px.
        assertEquals(250f * compose.activity.resources.displayMetrics.density, step, 1f)
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        // DPAD_LEFT steps back by the same amount, to the top.
        assertEquals(0f, scrolled())
        compose.mainClock.autoAdvance = false
        // Play/pause starts scrolling while the clock is under manual control; after one second
        // the offset is positive.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        compose.mainClock.advanceTimeBy(1_000)
        assertTrue(scrolled() > 0f)
        // Space toggles the same play state, so after one frame the Start button is back.
        key(KeyEvent.KEYCODE_SPACE)
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("Start").assertExists()
        // The clock runs on its own again, so waitForIdle can settle after the settings change.
        compose.mainClock.autoAdvance = true
        compose.runOnUiThread { store.updateSettings(store.settings.copy(remote = false)) }
        compose.waitForIdle()
        // With remote off the activity no longer takes the key: onKeyDown returns false.
        assertFalse(key(KeyEvent.KEYCODE_SPACE))
    }

    @Test
    fun hookTextAndLookAreSavedAndReadBack() {
        val (store, script) = studio()
        compose.onNodeWithText("Einstellungen").performClick()
        // performScrollTo moves the chip row to the Hook chip, and the click opens the hook
        // fields.
        compose.onNodeWithText("Hook").performScrollTo().performClick()
        compose.onNodeWithText("Hook-Text").performTextReplacement("Jetzt wechseln!")
        // The font option is clicked through its semantics OnClick action rather than by touch.
        compose.onNodeWithText("serif").performSemanticsAction(SemanticsActions.OnClick)
        compose.mainClock.advanceTimeBy(1_000)
        // The saved copy is looked up by the script's id; single fails if it is missing or
        // duplicated.
        val saved = store.scripts.single { it.id == script.id }
        assertEquals("Jetzt wechseln!", saved.swipeHook)
        // loadSwipeHook reads the hook back for that script, and both the text and the chosen font
        // must survive.
        val hook = loadSwipeHook(app, saved)
        assertEquals("Jetzt wechseln!" to "serif", hook.text to hook.font)
    }

    @Test
    fun withoutACameraTheFailureIsShownAndThePrompterStillWorks() {
        // Both permissions are granted up front, so the camera start gets past the permission
        // check and fails on the device itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        studio(cameraMode = true) { it.copy(countdown = 0) }
        // The failure arrives asynchronously, so each round settles Compose and then looks for the
        // message.
        awaitMain { compose.waitForIdle(); compose.onAllNodes(hasText("Kamera nicht verfügbar", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // CameraX finds its Camera2 implementation (the manifest's MetadataHolderService) and fails on the missing device.
        val failure = compose.onNode(hasText("Kamera nicht verfügbar", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        // The whole message is the assertion's text, so a failing run shows what was actually
        // reported.
        assertTrue(failure, "No available camera" in failure && "not configured" !in failure)
        // Dismisses the failure dialog.
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Start").performScrollTo().performClick()
        assertEquals(0f, scrolled())
        // The settings sheet still opens and lists the script's sections.
        compose.onNodeWithText("Einstellungen").performClick()
        swipeSheetUp()
        compose.onNodeWithText("Angebot").assertIsDisplayed()
    }

    @Test
    fun matcherFindsKeywordsAsWholeWords() {
        // One entry with a one-word and a two-word keyword, both mapped to the same emoji.
        val matcher = AutomaticOverlayMatcher(listOf(AutoEntry("strom", "Strom", listOf("strom", "grüner strom"), "⚡")))
        // strom inside Stromkosten is not a whole word, so nothing matches even with both kinds
        // on.
        assertEquals(emptyList<AutoMatch>(), matcher.accept("Die Stromkosten sinken", 0, emojis = true, numbers = true))
        val found = matcher.accept("Mit grüner Strom-Power", 5_000, emojis = true, numbers = false)
        // The hyphen ends the word, so a match is found; the key ends in 4, which is also the
        // index of grüner in the text.
        assertEquals(listOf(AutoMatch("emoji:0:strom:4", "⚡")), found)
        // With emojis off the same text yields nothing, even though numbers are on.
        assertEquals(emptyList<AutoMatch>(), matcher.accept("Mit grüner Strom-Power", 9_000, emojis = false, numbers = true))
    }

    @Test
    fun matcherReadsSpokenNumbersWithUnitsUnderItsRateLimit() {
        val matcher = AutomaticOverlayMatcher(emptyList())
        // A spoken number with a spoken unit becomes digits and the unit symbol.
        assertEquals(listOf("50 kW"), matcher.accept("bis zu fünfzig kilowatt", 0, true, true).map { it.text })
        // The same place in the segment now says another value: passed on as an update.
        assertEquals(listOf("number:0:7" to "55 kW"), matcher.accept("bis zu fünfundfünfzig kilowatt", 500, true, true).map { it.key to it.text })
        // A new number within 1.8 s of the last one is dropped; the next segment starts afresh.
        assertEquals(emptyList<String>(), matcher.accept("bis zu fünfundfünfzig kilowatt und 3.5 prozent", 1_000, true, true).map { it.text })
        // nextSegment starts a new segment, so the rate limit set by the earlier numbers no longer
        // drops the next one.
        matcher.nextSegment()
        // The decimal point comes out as a German decimal comma.
        assertEquals(listOf("3,5 %"), matcher.accept("3.5 prozent", 2_000, true, true).map { it.text })
        // Each phrase gets a fresh matcher at time 0: minus gets the minus sign, 1.500 keeps its
        // dot, zweihundertdrei is read as 203 and 10kwh needs no space.
        assertEquals(listOf("−2 V", "1.500 W", "203 €", "10 kWh"), listOf("minus zwei volt", "1.500 watt", "zweihundertdrei euro", "10kwh")
            .map { AutomaticOverlayMatcher(emptyList()).accept(it, 0, true, true).single().text })
    }
}
