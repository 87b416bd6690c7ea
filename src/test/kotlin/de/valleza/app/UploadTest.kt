/*
 * Tests uploading takes to the team server: delivering a whole project through ProjectWorkflow or
 * store.delivery, skipping takes already sent, pausing and resuming, stopping when Wi-Fi is lost,
 * and the single-take TeamUploadScreen. Before each test the user signs in on a fresh
 * TeamServerStub, and the shadowed network reports Wi-Fi. project builds a local project whose
 * takes are real files. Uploads advance on the main looper, so await idles it in 50 ms steps.
 * Results are checked against the server's videos, drafts, files and assets, and against the
 * team-uploads preferences, which hold a true flag per teamUploadId.
 */
package de.valleza.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val team = TeamServerStub().start()
    /**
     * Read afresh on each access. A true value under a take's teamUploadId marks it as sent, which
     * is what lets a later start skip that take.
     */
    private val uploads get() = app.getSharedPreferences("team-uploads", Context.MODE_PRIVATE)

    @Before fun signIn() {
        System.setProperty("valleza.teamUrl", team.url)
        CookieManager.getInstance().setCookie(TEAM_URL, team.signIn("u1", "Ana"))
        wifi(true)
    }
    @After fun stop() = team.stop()

    private fun wifi(on: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives the active network a single transport, either Wi-Fi or cellular, and this is what
        // the delivery sees as the Wi-Fi state.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(if (on) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR) })
    }

    /** Runs the main looper, with its clock, until [done] holds (the uploads resume on it). */
    private fun await(done: () -> Boolean) {
        // Fails with timed out after 20 s of wall time. The short sleep lets work on other threads
        // go on between looper slices.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
    }

    /** A signed-in store with a local project of [count] scripts, one take each; takes are made newest first. */
    private fun project(count: Int, bytes: Int = 2_000): Pair<StudioStore, List<Take>> {
        val store = readyStore()
        // Loads the signed-in profile, whose name Ana later appears as the video's person.
        runBlocking { refreshProfile(store) }
        val project = StudioProject(name = "Lieferung").also(store::saveProject)
        return store to (1..count).map { i ->
            val script = Script(title = "Skript $i", text = "Text $i", projectId = project.id).also(store::save)
            // Each file is filled with its own index byte, so the files differ and can be compared
            // with what the server stored.
            val file = File(store.takeDirectory, "take$i.mp4").apply { writeBytes(ByteArray(bytes) { i.toByte() }) }
            // With count 2, take 1 gets createdAt 1000 and take 2 gets 0. Creation order therefore
            // runs opposite to script order, and the upload order shows which one the delivery
            // follows. Take 2's durationMs of 2 000 and recordedAt of 0 come from here.
            Take(scriptId = script.id, title = "Take $i", fileName = file.name, scriptSnapshot = script.text, durationMs = 1000L * i, createdAt = 1000L * (count - i)).also(store::addTake)
        }
    }
    private fun StudioStore.deliveryProject() = projects.single { it.name == "Lieferung" }

    @Test
    fun deliveringAProjectUploadsItsTakesInScriptOrderWithTheirMetadata() {
        val (store, takes) = project(2)
        compose.setContent { CueTheme { ProjectWorkflow(store, store.deliveryProject().id, {}, {}, {}) } }
        compose.onNodeWithText("Alle Videos freigeben & hochladen").performClick()
        compose.onNodeWithText("Freigeben & hochladen").performClick()
        // Two confirmation taps start the delivery, and completion is read from the delivery state
        // rather than the UI.
        await { store.delivery.state.completed == 2 }
        // Unsynced scripts went to the team as drafts first; each video names its team script.
        assertEquals(listOf("Take 1", "Take 2"), team.videos.map { it.getString("title") })
        assertEquals(team.drafts.map { it.getString("id") }, team.videos.map { it.getString("scriptId") })
        val meta = team.videos[1]
        // Size 2 000 is the default byte count, durationMs is 1 000 × 2, and recordedAt 0 is take
        // 2's createdAt.
        assertEquals(listOf(teamUploadId(takes[1]), "Skript 2", "Ana", "Bereit für Metricool", 2_000L, 2_000L, 0L),
            listOf(meta.getString("id"), meta.getString("topic"), meta.getString("person"), meta.getString("status"), meta.getLong("size"), meta.getLong("durationMs"), meta.getLong("recordedAt")))
        assertTrue(team.files[meta.getString("id")]!!.contentEquals(store.takeFile(takes[1]).readBytes()))
        assertTrue(team.assets.any { it.getString("id") == meta.getString("id") })
        assertTrue(takes.all { uploads.getBoolean(teamUploadId(it), false) })
    }

    @Test
    fun aTakeAlreadyUploadedIsSkipped() {
        val (store, takes) = project(2)
        // Marks take 1 as sent before starting, so only take 2 goes out and the message counts 1
        // of 1.
        uploads.edit().putBoolean(teamUploadId(takes[0]), true).apply()
        store.delivery.start(store.deliveryProject().id, false)
        await { !store.delivery.state.active }
        assertEquals(listOf("Take 2"), team.videos.map { it.getString("title") })
        assertEquals("1 von 1 Videos hochgeladen.", store.delivery.state.message)
    }

    @Test
    fun cancellingPausesAndTheNextStartSendsTheRest() {
        // Files of a million bytes make each upload long enough for cancel to land after the first
        // finishes and before the rest.
        val (store, _) = project(3, 1_000_000)
        store.delivery.start(store.deliveryProject().id, false)
        await { store.delivery.state.completed == 1 }
        store.delivery.cancel()
        await { !store.delivery.state.active }
        assertEquals("Upload pausiert. 1 Videos sind bereits hochgeladen. Erneut tippen setzt die übrigen fort.", store.delivery.state.message)
        store.delivery.start(store.deliveryProject().id, false)
        await { !store.delivery.state.active }
        // The second start sends only the two remaining takes, and the server ends up with all
        // three in script order.
        assertEquals("2 von 2 Videos hochgeladen.", store.delivery.state.message)
        assertEquals(listOf("Take 1", "Take 2", "Take 3"), team.videos.map { it.getString("title") })
    }

    @Test
    fun losingWifiWithoutConsentStopsTheRest() {
        val (store, _) = project(3, 1_000_000)
        store.delivery.start(store.deliveryProject().id, false)
        await { store.delivery.state.completed == 1 }
        // Switching to cellular mid-run without consent ends the delivery, and the message gets
        // one line for each take not sent.
        wifi(false)
        await { !store.delivery.state.active }
        assertEquals(1, store.delivery.state.completed)
        assertEquals(listOf("1 von 3 Videos hochgeladen.", "Take 2: WLAN-Verbindung unterbrochen. Bitte später fortsetzen.", "Take 3: WLAN-Verbindung unterbrochen. Bitte später fortsetzen."), store.delivery.state.message.lines())
        assertEquals(1, team.videos.size)
    }

    @Test
    fun theSingleTakeScreenUploadsOneTakeAndGoesOn() {
        // The project and script exist only on the server, and refreshTeamData brings them in as
        // team-p9 and team-s9 so the take can point at the script.
        team.projects += JSONObject().put("id", "p9").put("name", "Team-Projekt").put("person", "Ana").put("ownerUserId", "u1")
        team.scripts += JSONObject().put("id", "s9").put("title", "Team-Skript").put("text", "Hallo").put("revision", 1).put("projectId", "p9").put("sequence", 1)
        val store = readyStore()
        runBlocking { refreshTeamData(store) }
        val file = File(store.takeDirectory, "single.mp4").apply { writeBytes(ByteArray(5_000) { 7 }) }
        val take = Take(scriptId = "team-s9", title = "Einzeltake", fileName = file.name, scriptSnapshot = "Hallo", durationMs = 3_000).also(store::addTake)
        var finished = false
        compose.setContent { CueTheme { TeamUploadScreen(take, store, {}, { finished = true }, {}, {}) } }
        compose.onNodeWithText("Ausgewählte Fassung hochladen").performScrollTo().performClick()
        // The preference flag signals that the upload finished, and the server records the plain
        // script id s9.
        await { uploads.getBoolean(teamUploadId(take), false) }
        assertEquals(listOf("s9" to "Einzeltake"), team.videos.map { it.getString("scriptId") to it.getString("title") })
        // The screen's own clock runs the short pause before the team tab opens.
        compose.waitUntil(5_000) { finished }
    }
}
