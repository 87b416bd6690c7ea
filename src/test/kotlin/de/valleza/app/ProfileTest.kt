/*
 * Tests the profile: avatar upload, saving the profile to the team and to local prefs, the refusal
 * message of profileRequest, avatar crop limits and the colour wheel. Tests that need the team
 * start their own TeamServerStub and stop it in a finally block, clearing "valleza.teamUrl", so a
 * failing assertion still releases the server and the property. Native graphics mode lets the
 * tests encode and decode real bitmaps.
 */
package de.valleza.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.CookieManager
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.math.hypot
import kotlin.math.min
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun savedAvatarReachesTheTeamAndItsVersionTheStore() {
        val team = TeamServerStub().start(); System.setProperty("valleza.teamUrl", team.url)
        try {
            CookieManager.getInstance().setCookie(TEAM_URL, team.signIn("u1", "Ana"))
            // setTeamUser ties the store to u1, the member the stub signed in.
            val store = readyStore(); store.setTeamUser("u1")
            // A 300 × 400 red JPEG is written straight into avatarFile as the picture to edit.
            store.avatarFile.outputStream().use { Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            compose.setContent { CueTheme { ProfileDialog(store, {}, {}) } }
            // Editing only starts once the store reports the team connection.
            compose.waitUntil(10_000) { store.teamConnected }
            compose.onNodeWithText("Profilbild bearbeiten").performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Profilbild anpassen").fetchSemanticsNodes().isNotEmpty() }
            // Saves the crop as placed, without moving it.
            compose.onNodeWithText("Speichern").performScrollTo().performClick()
            // A non-empty avatarVersion marks the upload as done.
            compose.waitUntil(10_000) { store.avatarVersion.isNotEmpty() }
            val member = team.members.getValue("u1")
            assertEquals(member.avatarVersion, store.avatarVersion)
            // The local file holds exactly the bytes the team received.
            assertArrayEquals(member.avatar, store.avatarFile.readBytes())
            // The 300 px wide source is saved 512 px wide.
            assertEquals(512, BitmapFactory.decodeByteArray(member.avatar, 0, member.avatar!!.size).width)
            compose.onNodeWithText("Profilbild gespeichert.").assertExists()
        } finally { team.stop(); System.clearProperty("valleza.teamUrl") }
    }

    @Test fun aMembersSavedProfileReachesTheTeamAndStaysAfterTheNextRefresh() {
        val team = TeamServerStub().start(); System.setProperty("valleza.teamUrl", team.url)
        // The update stub runs alongside the team stub and is stopped in the same finally block.
        val updates = UpdateServerStub(ByteArray(0), 1).start()
        try {
            CookieManager.getInstance().setCookie(TEAM_URL, team.signIn("u1", "Ana"))
            // The profile is loaded from the team before the app is shown.
            val store = readyStore(); runBlocking { refreshProfile(store) }
            compose.setContent { CueTheme { StudioApp(store) } }
            // Opens the first "Mein Profil" control and waits until the dialog shows the team
            // connection.
            fun openProfile() { compose.onAllNodesWithContentDescription("Mein Profil")[0].performClick(); compose.waitUntil(10_000) { compose.onAllNodesWithText("Mit deinem Team verbunden").fetchSemanticsNodes().isNotEmpty() } }
            openProfile()
            compose.onNodeWithText("Name").performScrollTo().performTextReplacement("Tommy")
            // The "Lila" swatch is stored as "violet", as the assertion below shows.
            compose.onNodeWithContentDescription("Lila").performScrollTo().performClick()
            compose.onNodeWithText("Dunkel").performScrollTo().performClick()
            compose.onNodeWithText("Speichern").performScrollTo().performClick()
            // creatorName changes only after the save went through, so it is the signal to wait
            // on.
            compose.waitUntil(10_000) { store.creatorName == "Tommy" }
            val member = team.members.getValue("u1")
            assertEquals(listOf("Tommy", "Dunkel", "violet"), listOf(member.name, member.theme, member.folderColor))
            // Opening the dialog again refreshes the profile from the team, which now holds the change.
            compose.runOnIdle { store.localProfile("Ana", "System", "turquoise") }
            openProfile()
            compose.waitUntil(10_000) { store.creatorName == "Tommy" && compose.onAllNodesWithText("Tommy").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(listOf("Dunkel", "violet"), listOf(store.themeMode, store.folderColor))
        } finally { team.stop(); updates.stop(); System.clearProperty("valleza.teamUrl") }
    }

    /**
     * Without a team server the profile is kept only on the device.
     */
    @Test fun localProfileKeepsNameThemeAndColourInPrefs() {
        val store = readyStore()
        compose.setContent { CueTheme { ProfileDialog(store, {}, {}) } }
        compose.onNodeWithText("Name").performScrollTo().performTextReplacement("Mara")
        compose.onNodeWithContentDescription("Lila").performScrollTo().performClick()
        compose.onNodeWithText("Dunkel").performScrollTo().performClick()
        compose.onNodeWithText("Speichern").performScrollTo().performClick()
        compose.waitUntil(5_000) { store.creatorName == "Mara" }
        // A new store on the same app reads the values back from prefs.
        val next = StudioStore(app)
        assertEquals(listOf("Mara", "Dunkel", "violet"), listOf(next.creatorName, next.themeMode, next.folderColor))
    }

    @Test fun refusedCallWithoutErrorTextShowsTheSignInHint() {
        // Answers every path with 403 and the 2-byte body "{}", which matches the declared length
        // and holds no error text.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { it.sendResponseHeaders(403, 2); it.responseBody.use { b -> b.write("{}".toByteArray()) } }; start() }
        System.setProperty("valleza.teamUrl", "http://127.0.0.1:${server.address.port}")
        // With no error text in the body, the exception carries the sign-in hint.
        try { assertEquals("Bitte Team-Anmeldung prüfen.", runCatching { runBlocking { profileRequest("/api/team/profile") } }.exceptionOrNull()?.message) }
        finally { server.stop(0); System.clearProperty("valleza.teamUrl") }
    }

    @Test fun clampAvatarKeepsThePictureOverTheCircle() {
        val (w, h) = 300 to 400
        // 6 zooms × 3 × 3 offsets give 54 placements, including zooms below the fit and above 4,
        // and offsets far outside the circle.
        for (zoom in listOf(0.1f, 0.7f, 0.9f, 1f, 2f, 9f)) for (x in listOf(-3f, 0.05f, 3f)) for (y in listOf(-3f, 0.1f, 3f)) {
            val p = clampAvatar(AvatarPlacement(zoom = zoom, x = x, y = y), w, h)
            // Zoom is held between the fit zoom and 4.
            assertTrue(p.zoom in avatarFitZoom(w, h)..4f)
            // Where the picture is wider (taller) than the circle it still spans it; where it is narrower it stays centred.
            val scale = p.zoom / min(w, h); val halfW = w * scale / 2; val halfH = h * scale / 2
            if (halfW >= .5f) assertTrue(p.x - halfW <= -.5f + 1e-5f && p.x + halfW >= .5f - 1e-5f) else assertEquals(0f, p.x, 0f)
            if (halfH >= .5f) assertTrue(p.y - halfH <= -.5f + 1e-5f && p.y + halfH >= .5f - 1e-5f) else assertEquals(0f, p.y, 0f)
        }
        // The smallest zoom shows the whole picture with its corners on the circle.
        val fit = clampAvatar(AvatarPlacement(zoom = 0f), w, h); val s = fit.zoom / 300
        // hypot(150, 200) is 250, so s is .002 and the fit zoom is 300 × .002 = .6. Zoom 0 is
        // raised to that.
        assertEquals(.5f, hypot(w * s / 2, h * s / 2), 1e-5f)
    }

    @Test fun colourWheelGivesTheColourOfThePointPicked() {
        var picked = ""
        // The wheel starts from #FF0000 and reports each picked colour through the callback.
        compose.setContent { CueTheme { Column { CustomColorWheel("#FF0000") { picked = it } } } }
        // "Eigene Farbe" opens the wheel.
        compose.onNodeWithText("Eigene Farbe").performClick()
        // The 220 dp wheel ends where "Helligkeit" begins; the point lies 100 dp right of and below its centre: hue 45°, beyond the rim.
        val below = compose.onNodeWithText("Helligkeit").getBoundsInRoot()
        // The wheel's centre is 110 dp in from the left and 110 dp above the top of "Helligkeit";
        // adding 100 dp on each axis gives the point. A point outside the rim still gives the
        // colour at its angle and is not ignored.
        compose.onRoot().performTouchInput { click(Offset((110 + 100).dp.toPx(), (below.top - 110.dp + 100.dp).toPx())) }
        assertEquals("#FFBF00", picked)
    }
}
