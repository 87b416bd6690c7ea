/*
 * Drives the TeamNotifications bell composable against a local TeamServerStub and checks that the
 * unread badge, the message sheet, paging, marking read or archived, and tapping into a project
 * all match the server's data. Each test seeds notifications through note. Then bell points the
 * app at the server through the valleza.teamUrl property, stores a signed-in session cookie,
 * refreshes the profile and sets the content. The assertions check the UI, the server's request
 * log and the server's notification objects, which the app's calls change.
 */
package de.valleza.app

import android.webkit.CookieManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class TeamNotificationsTest {
    @get:Rule val compose = createComposeRule()
    private val team = TeamServerStub().start()
    /**
     * Holds the value the bell passes to its open callback. It stays empty until a message opens a
     * project.
     */
    private var opened = ""

    @After fun stop() = team.stop()
    /**
     * Builds one server notification, for example note("n1") with title Nachricht n1 and body Text
     * n1. It is unread and has no project unless told otherwise, and its actor is always m1 with
     * avatar version v1.
     */
    private fun note(id: String, read: Boolean = false, project: String = "") = JSONObject().put("id", id).put("title", "Nachricht $id").put("body", "Text $id").put("time", "heute").put("read", read).put("projectId", project).put("actorId", "m1").put("actorName", "Mara").put("avatarVersion", "v1")
    /**
     * Returns a Boolean instead of asserting, so it can serve as a waitUntil condition while the
     * UI is still loading.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The bell of a connected store, with [notes] on the server; opened shows the sheet. */
    private fun bell(vararg notes: JSONObject, opened: Boolean = true) {
        System.setProperty("valleza.teamUrl", team.url)
        CookieManager.getInstance().setCookie(TEAM_URL, team.signIn("u1", "Ana"))
        team.notifications += notes
        // The profile is refreshed blocking, so the store is signed in before the composable first
        // reads it.
        val store = readyStore(); runBlocking { refreshProfile(store) }
        compose.setContent { CueTheme { TeamNotifications(store) { this.opened = it } } }
        // When opened is true, this waits for the title of n1, so every caller that leaves opened
        // true must pass a note with id n1.
        if (opened) { compose.onNodeWithContentDescription("Nachrichten").performClick(); compose.waitUntil(10_000) { shown("Nachricht n1") } }
    }

    @Test fun theBadgeAndTheListShowWhatTheServerHolds() {
        bell(note("n1"), note("n2", read = true), opened = false)
        // The badge should read 1, because only n1 of the two notes is unread.
        compose.waitUntil(10_000) { shown("1") }
        compose.onNodeWithContentDescription("Nachrichten").performClick()
        compose.waitUntil(10_000) { shown("Nachricht n1") }
        listOf("Nachricht n1", "Text n1", "Nachricht n2").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        // Only the unread note carries the Neu marker, so exactly one node matches.
        assertEquals(1, compose.onAllNodesWithText("Neu").fetchSemanticsNodes().size)
        // Both notes name actor m1, so showing the list must request that member's avatar from the
        // server.
        compose.waitUntil(10_000) { team.requests.contains("GET /api/team/avatar?userId=m1") }
    }

    @Test fun markingOneOrAllChangesTheServerAndTheList() {
        bell(note("n1"), note("n2"))
        compose.onAllNodesWithContentDescription("Gelesen")[0].performClick()
        // After the first Gelesen button is tapped, only n2 still offers one. The server then
        // holds n1 as read and n2 as unread, and the badge drops from 2 to 1.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Gelesen").fetchSemanticsNodes().size == 1 }
        assertEquals(listOf(true, false), team.notifications.map { it.optBoolean("read") })
        compose.onNodeWithText("1").assertIsDisplayed()
        compose.onNodeWithContentDescription("Alle archivieren").performClick()
        compose.waitUntil(10_000) { shown("Du bist auf dem neuesten Stand.") }
        // Archiving all replaces the list with the up-to-date text and sets archived on every
        // server entry.
        assertTrue(team.notifications.all { it.optBoolean("archived") })
    }

    @Test fun moreLoadsTheNextPage() {
        // With a page size of 1, the first load brings only n1, so n2 is absent until Weitere
        // laden requests offset 1.
        team.pageSize = 1
        bell(note("n1"), note("n2"))
        assertFalse(shown("Nachricht n2"))
        compose.onNodeWithText("Weitere laden").performClick()
        compose.waitUntil(10_000) { !shown("Weitere laden") }
        // Scrolls the list down to its Neu laden footer, so the row from the second page is
        // composed before assertExists looks for it.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Neu laden"))
        compose.onNodeWithText("Nachricht n2").assertExists()
        assertTrue(team.requests.contains("GET /api/notifications?channel=creator&offset=1"))
    }

    @Test fun tappingAMessageOpensItsProjectAndMarksItRead() {
        bell(note("n1", project = "p7"))
        compose.onNodeWithText("Nachricht n1").performClick()
        // Both effects of the tap arrive asynchronously, so the wait covers the callback and the
        // server's read flag. The project id p7 reaches the callback as team-p7, and the sheet
        // titled Deine Nachrichten closes.
        compose.waitUntil(10_000) { opened.isNotEmpty() && team.notifications.single().optBoolean("read") }
        assertEquals("team-p7", opened)
        assertFalse(shown("Deine Nachrichten"))
    }
}
