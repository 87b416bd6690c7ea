/*
 * Drives AppUpdateSettings against a local UpdateServerStub and checks how the update check and
 * download react to what the stub announces. The cases are a newer or a current version code, a
 * wrong digest, a wrong size, a release URL on another host name, and a payload that is no APK.
 * Tests change the stub's fields before clicking, so the next request sees them. Every refusal
 * must leave the updates folder empty.
 */
package de.valleza.app

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val compose = createComposeRule()
    // Random bytes: size and SHA-256 match latest.json, but the file is no APK of this app.
    private val server = UpdateServerStub(Random(7).nextBytes(300_000), versionCode = 2).start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This is a getter, so the folder is read again at each use; orEmpty turns the null that
     * listFiles gives for a missing folder into an empty list.
     */
    private val updates get() = File(context.cacheDir, "exports/updates").listFiles().orEmpty().toList()

    @After fun stop() = server.stop()

    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun checkForUpdate() {
        compose.setContent { CueTheme("Dunkel") { AppUpdateSettings() } }
        compose.onNodeWithText("Nach Updates suchen").performClick()
    }

    /** Clicks [text] once the background work that brings it has shown it. */
    private fun click(text: String) { shows(text); compose.onNodeWithText(text).performClick() }

    @Test fun newerReleaseIsReportedEqualOrOlderIsNot() {
        checkForUpdate()
        shows("Version 2.0 ist verfügbar")
        assertEquals(2L, context.getSharedPreferences("app-updates", 0).getLong("availableCode", 0))
        compose.onNodeWithText("Schließen").performClick()
        // With version code 1 the announced release is no longer newer, so the second check must
        // report the app as current and offer no download.
        server.versionCode = 1
        compose.onNodeWithText("Nach Updates suchen").performClick()
        shows("Du hast die aktuelle Version.")
        assertTrue(compose.onAllNodesWithText("Herunterladen").fetchSemanticsNodes().isEmpty())
    }

    @Test fun cornerBadgeReportsAvailability() {
        var available = false
        compose.setContent { CueTheme("Dunkel") { AppUpdateSettings(badge = true) { available = it } } }
        compose.waitUntil(10_000) { available }
        compose.onNodeWithContentDescription("Update verfügbar").assertExists()
    }

    @Test fun downloadNotMatchingLatestJsonIsRefusedAndDeleted() {
        // This is a hex string of SHA-256 length that differs from the payload's digest, so the
        // check still offers a download but the downloaded bytes must fail verification.
        server.announcedSha256 = "0".repeat(64)
        checkForUpdate()
        click("Herunterladen")
        shows("Download beschädigt")
        assertTrue(updates.isEmpty())
        // In the second round the payload still has 300,000 bytes but 100,000 are announced, so
        // the test expects the size check to refuse it.
        server.announcedSha256 = null; server.announcedSize = 100_000
        compose.onNodeWithText("Schließen").performClick()
        compose.onNodeWithText("Nach Updates suchen").performClick()
        click("Herunterladen")
        shows("Downloadgröße stimmt nicht.")
        assertTrue(updates.isEmpty())
    }

    @Test fun releaseUrlOnAnotherOriginIsRefused() {
        // The same server is reached under another host name, so the URL's origin differs and the
        // check refuses it before any download is offered.
        server.announcedUrl = server.url.replace("127.0.0.1", "localhost") + "/releases/${server.apkName}"
        checkForUpdate()
        shows("Ungültige Updateinformationen.")
        assertTrue(compose.onAllNodesWithText("Herunterladen").fetchSemanticsNodes().isEmpty())
    }

    @Test fun progressIsShownWhileDownloadingAndAFileThatIsNoUpdateIsRefused() {
        val gate = CountDownLatch(1)
        // halfway blocks the stub partway through the body until the latch opens or 20 s pass,
        // which holds the progress at 50 %.
        server.halfway = { gate.await(20, TimeUnit.SECONDS) }
        try {
            checkForUpdate()
            click("Herunterladen")
            shows("50 %")
        } finally { gate.countDown() }
        shows("Ungültige APK.")
        assertTrue(compose.onAllNodesWithText("Jetzt installieren").fetchSemanticsNodes().isEmpty())
        assertTrue(updates.isEmpty())
    }
}
