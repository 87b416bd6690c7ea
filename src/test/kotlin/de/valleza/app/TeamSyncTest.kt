/*
 * Exercises team sync from start to finish under Robolectric: pulling projects, scripts and media
 * into StudioStore and MediaLibrary, applying server deletions, sending offline drafts, reacting
 * to role and session changes, and showing the join invite. Each test gets a fresh TeamServerStub,
 * whose two URLs @Before publishes as system properties. signIn registers member u1 on that server
 * and keeps the session cookie for TEAM_URL. Assertions read the store, the media library, and the
 * server's lists and request log. Composables that poll are moved on with later, which advances
 * both the compose clock and the main looper.
 */
package de.valleza.app

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class TeamSyncTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The application context, used to open the MediaLibrary and the shared preferences the app
     * writes.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val team = TeamServerStub().start()

    /**
     * Runs before every test, so any store or composable built in that test resolves both team
     * URLs to this instance's server.
     */
    @Before fun point() { System.setProperty("valleza.teamUrl", team.url); System.setProperty("valleza.managerUrl", team.managerUrl) }
    @After fun stop() = team.stop()
    /** Signs in as the join page would: the stand-in issues the session, CookieManager keeps it for TEAM_URL. */
    private fun signIn(status: String = "approved", role: String = "member") = team.signIn("u1", "Ana", status, role).also { CookieManager.getInstance().setCookie(TEAM_URL, it) }
    /**
     * Returns a Boolean instead of asserting, so it can be polled inside waitUntil.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /** 30 s on: the monitor polls on the main looper (repeatOnLifecycle), effects on the compose clock. */
    private fun later() { compose.mainClock.advanceTimeBy(30_000); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) }

    @Test fun theTeamTabBringsScriptsProjectsAndMediaAndAppliesDeletions() {
        signIn()
        // A random asset id; at the end of the first sync the library must hold exactly team-<id>.
        val clip = UUID.randomUUID().toString()
        team.projects += JSONObject().put("id", "p1").put("name", "Projekt A").put("ownerUserId", "u1")
        team.scripts += JSONObject().put("id", "s1").put("title", "Hook").put("text", "Hallo").put("projectId", "p1").put("revision", 3)
        team.addAsset(JSONObject().put("id", clip).put("name", "clip.mp4").put("title", "Erster Clip").put("mime", "video/mp4").put("creatorId", "u1").put("creatorName", "Ana").put("projectId", "p1").put("projectName", "Projekt A"), ByteArray(64) { 1 })
        val store = readyStore()
        compose.setContent { CueTheme { TeamScreen(store) } }
        // Waits for the summary that counts one script and one medium, and for the progress text
        // to disappear, so the store holds the finished sync.
        compose.waitUntil(10_000) { shown("1 Skripte aktualisiert · 1 Medien in deiner Galerie.") && !shown("Team wird aktualisiert") }
        // Server ids arrive prefixed with team-, and the script keeps the server's revision 3 as
        // teamRevision.
        assertEquals(listOf("team-p1" to 3), store.scripts.filter { it.id == "team-s1" }.map { it.projectId to it.teamRevision })
        assertTrue(store.projects.any { it.id == "team-p1" && it.name == "Projekt A" })
        assertEquals(listOf("team-$clip"), MediaLibrary(app).assets.map { it.id })
        // creators → projects → media
        compose.onNodeWithText("⟨   Ana   ⟩").performClick()
        compose.onNodeWithText("◆   Projekt A   ◆").performClick()
        compose.onNodeWithText("Erster Clip").assertIsDisplayed()
        // A deleted project takes its scripts along, even those the server does not list.
        team.delete("project", "p1"); team.delete("asset", clip)
        compose.onNodeWithText("Aktualisieren").performClick()
        // Only the project's removal is awaited. The script and media checks after it rely on the
        // same refresh having finished.
        compose.waitUntil(10_000) { store.projects.none { it.id == "team-p1" } }
        assertTrue(store.scripts.none { it.id == "team-s1" })
        assertTrue(MediaLibrary(app).assets.isEmpty())
    }

    @Test fun aDraftSavedOfflineIsSentOnTheNextRefreshAndTakesItsTeamIdAndRevision() {
        val store = readyStore()
        val project = StudioProject(name = "Neu").also(store::saveProject)
        val script = Script(title = "Offline", text = "Text", projectId = project.id).also(store::saveDraft)
        var message = ""
        compose.setContent { CueTheme { RefreshTeamButton(store) { message = it } } }
        compose.onNodeWithContentDescription("Teamdaten aktualisieren").performClick()
        compose.waitUntil(10_000) { message.isNotEmpty() }
        // Without a session the refresh answers with the sign-in hint, and the draft stays queued
        // in pendingDraftIds.
        assertTrue(message, message.startsWith("Bitte zuerst mit deinem Team anmelden"))
        assertEquals(setOf(script.id), store.pendingDraftIds)
        // Clearing message lets the second wait see only the new reply.
        signIn(); message = ""
        compose.onNodeWithContentDescription("Teamdaten aktualisieren").performClick()
        compose.waitUntil(10_000) { message.isNotEmpty() }
        assertEquals("Alles auf dem neuesten Stand.", message)
        // The server receives the local project id, while the store renames both draft and project
        // to team- ids and gives the draft revision 1.
        assertEquals(project.id, team.drafts.single().getString("projectId"))
        assertEquals(listOf(Triple("team-${script.id}", 1, "team-${project.id}")), store.scripts.filter { it.title == "Offline" }.map { Triple(it.id, it.teamRevision, it.projectId) })
        assertTrue(store.projects.any { it.id == "team-${project.id}" } && store.pendingDraftIds.isEmpty())
    }

    @Test fun anUnknownRoleChangesNothingAndAManagerRoleShowsTheWorkspace() {
        // The profile is refreshed first, so the store starts with role member.
        signIn(); val store = readyStore(); runBlocking { refreshProfile(store) }
        team.members.getValue("u1").role = "boss"
        compose.setContent { CueTheme { StudioApp(store) } }
        // At least two status requests means StudioApp has read the unknown role boss more than
        // once, and the role must still be member.
        compose.waitUntil(10_000) { team.requests.count { it == "GET /api/team/status" } >= 2 }
        compose.waitForIdle()
        assertEquals("member", store.teamRole)
        compose.onAllNodesWithTag("manager-workspace").assertCountEquals(0)
        team.members.getValue("u1").role = "manager"
        later()
        // later runs inside the condition, so each poll moves another 30 s until the app picks up
        // the manager role.
        compose.waitUntil(10_000) { later(); store.managerOnly }
        compose.onNodeWithTag("manager-workspace").assertExists()
        // Searches the view tree depth first for the first WebView; the workspace must have loaded
        // the manager URL into it.
        fun View.web(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).web() } }
        assertEquals(team.managerUrl, shadowOf(compose.activity.window.decorView.web()!!).lastLoadedUrl)
    }

    @Test fun theConnectionMonitorMarksTheTeamDisconnectedWhenTheServerRefusesTheSession() {
        val cookie = signIn(); val store = readyStore()
        compose.setContent { TeamConnectionMonitor(store) }
        // Waits for the first successful check before signing out, so the change observed is from
        // connected to disconnected.
        compose.waitUntil(10_000) { store.teamConnected }
        team.signOut(cookie)
        later()
        compose.waitUntil(10_000) { !store.teamConnected }
    }

    @Test fun theInviteHidesWhenDismissedOrApproved() {
        // Changing round re-keys TeamInvite, which drops its remembered state and mounts it again.
        val round = mutableIntStateOf(0)
        signIn(status = "pending")
        compose.setContent { CueTheme { key(round.intValue) { TeamInvite {} } } }
        compose.waitUntil(10_000) { team.requests.contains("GET /api/team/status") }
        compose.onNodeWithText("Anmelden & Team beitreten").assertIsDisplayed()
        compose.onNodeWithContentDescription("Einladung ausblenden").performClick()
        round.intValue = 1
        compose.waitForIdle()
        assertFalse(shown("Anmelden & Team beitreten"))
        // Clears the team-invite preferences, so hiding the invite on the third mount can come
        // only from the approved status.
        app.getSharedPreferences("team-invite", 0).edit().clear().commit()
        // The request count before the remount, so the wait below proves that the new mount asked
        // the server again.
        val calls = team.requests.size
        team.members.getValue("u1").status = "approved"; round.intValue = 2
        compose.waitForIdle()
        compose.waitUntil(10_000) { team.requests.size > calls }
        compose.waitUntil(10_000) { !shown("Anmelden & Team beitreten") }
    }
}
