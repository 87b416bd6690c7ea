/*
 * Tests how MediaLibrary stores picked and team media, and the MediaGallery screen, against a
 * local TeamServerStub. Every test instance starts its own stub, points the app at it through the
 * system property "valleza.teamUrl", and sets the cookie that signIn returns for user u1. The
 * @After method stops the stub and clears the property. Picked documents come through
 * PickedDocuments, which reads the type from the URI's "mime" parameter. Team assets are JSON rows
 * plus bytes on the stub, and a downloaded one is expected at files/media/team-<id>.media. Native
 * graphics mode makes Bitmap.compress produce real PNG bytes.
 */
package de.valleza.app

import android.app.Application
import android.content.ContentProvider
import android.graphics.Bitmap
import android.webkit.CookieManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.InputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Plays the document picker's provider: each uri has a type and a display name. */
class PickedDocuments : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = uri.getQueryParameter("mime")
    /**
     * The last path segment leaves out the query, so the display name is e.g. "Intro.mp3".
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Writes are not supported and change nothing.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaLibraryTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh stub and clean team
     * data.
     */
    private val team = TeamServerStub().start()
    /**
     * Runs for each instance before its test: registers the provider, then sets the team URL and
     * the u1 sign-in cookie.
     */
    init {
        Robolectric.setupContentProvider(PickedDocuments::class.java, "picked")
        System.setProperty("valleza.teamUrl", team.url); CookieManager.getInstance().setCookie(TEAM_URL, team.signIn("u1", "Ana"))
    }
    /**
     * Clearing the property keeps later tests from reaching a stub that has been stopped.
     */
    @After fun stop() { team.stop(); System.clearProperty("valleza.teamUrl") }

    /**
     * A real 4 × 4 PNG, so the team pictures decode; compare the HTML bytes in the last test.
     */
    private fun png() = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    /**
     * Each asset gets a random UUID id plus any extra string fields, e.g. mediaFolderId,
     * projectId, scriptId or canEdit. The returned row is used later for its id.
     */
    private fun teamAsset(name: String, mime: String, bytes: ByteArray, vararg fields: Pair<String, String>) =
        team.addAsset(JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("mime", mime).apply { fields.forEach { put(it.first, it.second) } }, bytes)
    /**
     * The file a downloaded team asset is expected to land in.
     */
    private fun teamFile(row: JSONObject) = File(context.filesDir, "media/team-${row.getString("id")}.media")

    /**
     * The type travels in the query so that PickedDocuments.getType can return it; the stream is
     * what the import reads.
     */
    private fun pick(name: String, mime: String, stream: InputStream) = Uri.parse("content://picked/$name?mime=$mime").also { shadowOf(context.contentResolver).registerInputStream(it, stream) }

    @Test fun importsPicturesAndAudioAsMediaFilesWithSidecar() {
        val library = MediaLibrary(context)
        // The song is 200_000 bytes whose values cycle through all byte values, so any lost or
        // reordered bytes would show in the comparison.
        val picture = byteArrayOf(1, 2, 3); val song = ByteArray(200_000) { it.toByte() }
        library.import(pick("Titelbild.png", "image/png", picture.inputStream()), "Eigene Medien")
        library.import(pick("Intro.mp3", "audio/mpeg", song.inputStream()), "Eigene Medien")
        // reload reads the list back from disk instead of keeping what import added in memory.
        library.reload()
        // Intro.mp3 is expected first even though it was imported second.
        assertEquals(listOf("Intro.mp3", "Titelbild.png"), library.assets.map { it.name })
        val image = library.assets[1]
        assertEquals("image/png" to "Eigene Medien", image.mime to image.folder)
        // Each medium is stored as files/media/<id>.media.
        assertEquals(File(context.filesDir, "media/${image.id}.media"), library.file(image))
        assertArrayEquals(picture, library.file(image).readBytes()); assertArrayEquals(song, library.file(library.assets[0]).readBytes())
        // A new MediaLibrary on the same context reads the same list, so the sidecar data lasts
        // past this instance.
        assertEquals(library.assets, MediaLibrary(context).assets)
    }

    @Test fun refusesOtherFilesAndMoreThan100Megabytes() {
        val library = MediaLibrary(context)
        // A text/plain document is refused with an exception whose message is shown to the user.
        val text = runCatching { library.import(pick("notiz.txt", "text/plain", "x".byteInputStream())) }.exceptionOrNull()
        assertEquals("Bitte Bild oder Audiodatei wählen.", text?.message)
        // 104_857_601 bytes, one byte over 100 MiB.
        var left = 100L * 1024 * 1024 + 1
        // Returns zeros without holding them in memory. The bulk read only reports n bytes and
        // leaves the buffer as it is, and gives -1 once left reaches 0.
        val huge = object : InputStream() {
            override fun read() = if (left-- > 0) 0 else -1
            override fun read(b: ByteArray, off: Int, len: Int): Int { if (left <= 0) return -1; val n = minOf(len.toLong(), left).toInt(); left -= n; return n }
        }
        // The oversized WAV is refused by size, not by type.
        val big = runCatching { library.import(pick("lang.wav", "audio/wav", huge)) }.exceptionOrNull()
        assertEquals("Maximal 100 MB pro Medium.", big?.message)
        library.reload()
        // Neither a list entry nor a partly copied file is left behind in the media directory.
        assertTrue(library.assets.isEmpty() && library.directory.listFiles()!!.isEmpty())
    }

    @Test fun galleryDownloadsTeamMediaAndShowsThemInTheirFolders() {
        // The stub holds one media folder, one project owned by u1 and one script in that project.
        team.mediaFolders += JSONObject().put("id", "f1").put("name", "Musik")
        team.projects += JSONObject().put("id", "p1").put("name", "Sommer").put("person", "Ana").put("ownerUserId", "u1")
        team.scripts += JSONObject().put("id", "s1").put("title", "Intro").put("projectId", "p1")
        // Beat goes into folder f1, Cover belongs to project p1, Szene to project p1 and script
        // s1, and Logo has no place at all.
        val beat = teamAsset("Beat.mp3", "audio/mpeg", byteArrayOf(1, 2, 3), "mediaFolderId" to "f1")
        teamAsset("Cover.png", "image/png", png(), "projectId" to "p1"); teamAsset("Szene.png", "image/png", png(), "projectId" to "p1", "scriptId" to "s1")
        teamAsset("Logo.png", "image/png", png())
        val store = readyStore()
        compose.setContent { CueTheme { MediaGallery(store) } }
        // Opening the Team tab starts the download; the wait ends once the "Weitere Teammedien"
        // entry is shown.
        compose.onNodeWithText("Team").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Weitere Teammedien").fetchSemanticsNodes().isNotEmpty() }
        assertArrayEquals(byteArrayOf(1, 2, 3), teamFile(beat).readBytes())
        // The top level shows the folder but not the script, and Logo.png is shown only under
        // "Weitere Teammedien".
        compose.onNodeWithText("Musik").assertExists(); compose.onNodeWithText("Intro").assertDoesNotExist(); compose.onNodeWithText("Logo.png").assertDoesNotExist()
        compose.onNodeWithText("Sommer").performClick()
        // Inside the project only project-level media show; Szene.png, which is tied to a script,
        // is not in this list.
        compose.onNodeWithText("Cover.png").assertExists(); compose.onNodeWithText("Szene.png").assertDoesNotExist()
        compose.onNodeWithText("Zurück").performClick(); compose.onNodeWithText("Weitere Teammedien").performClick()
        compose.onNodeWithText("Logo.png").assertExists()
    }

    @Test fun deletingInTheTeamRemovesTheFileOnTheServerAndARefusalKeepsIt() {
        // The "media" permission lets the stub accept the first delete.
        team.members.getValue("u1").permissions = listOf("media")
        val logo = teamAsset("Logo.png", "image/png", png(), "canEdit" to "true"); val plan = teamAsset("Plan.png", "image/png", png(), "canEdit" to "true")
        // Team data is refreshed before the gallery is shown, so it starts with the team state.
        val store = readyStore(); runBlocking { refreshTeamData(store) }
        compose.setContent { CueTheme { MediaGallery(store) } }
        compose.onNodeWithText("Team").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Weitere Teammedien").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Weitere Teammedien").performClick()
        // A long press opens actions on the tile; the clickable node inside the tile is pressed,
        // then "Im Team löschen".
        fun deleteInTeam(name: String) {
            compose.onNodeWithText(name).performTouchInput { longClick() }
            compose.onNode(hasClickAction() and hasParent(hasText(name))).performClick()
            compose.onNodeWithText("Im Team löschen").performClick()
        }
        deleteInTeam("Logo.png")
        // The dialog closes once the server has confirmed the delete.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Im Team löschen").fetchSemanticsNodes().isEmpty() }
        // The stub removed the row and recorded it in deleted.
        assertTrue(team.assets.none { it.getString("id") == logo.getString("id") } && team.deleted.any { it.getString("id") == logo.getString("id") })
        // The next sync does not bring it back.
        val library = MediaLibrary(context); runBlocking { loadTeamMedia(library) }; library.reload()
        // Only Plan.png is left, with the "team-" prefix on its id.
        assertEquals(listOf("team-${plan.getString("id")}"), library.assets.map { it.id })
        // Without the right the server refuses: the dialog stays open with its message, the file stays in the team.
        team.members.getValue("u1").permissions = emptyList()
        deleteInTeam("Plan.png")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Du darfst dies im Team nicht löschen.").fetchSemanticsNodes().isNotEmpty() }
        // The dialog stays open, so "Abbrechen" is still there.
        compose.onNodeWithText("Abbrechen").assertExists()
        assertTrue(team.assets.any { it.getString("id") == plan.getString("id") })
    }

    /**
     * Removing a team asset on the device hides it: neither the next team load nor a new library
     * on the same context brings it back.
     */
    @Test fun aRemovedTeamAssetStaysHiddenAfterReload() = runBlocking {
        teamAsset("Logo.png", "image/png", png())
        val library = MediaLibrary(context); loadTeamMedia(library); library.reload()
        library.remove(library.assets.single())
        loadTeamMedia(library); library.reload()
        assertTrue(library.assets.isEmpty() && MediaLibrary(context).assets.isEmpty())
    }

    @Test fun aTeamFileThatIsNoPictureIsRefusedOnItsTile() = runBlocking {
        // HTML text served as image/png, which cannot be read as a picture.
        val broken = teamAsset("Kaputt.png", "image/png", "<html>Anmeldung</html>".toByteArray())
        val asset = mutableStateOf<StudioAsset?>(null); val note = mutableStateOf<String?>(null)
        // loadAsset reports through note and leaves asset null.
        loadAsset(MediaLibrary(context), broken, asset, note)
        assertEquals("Die geladene Datei ist kein lesbares Medium." to null, note.value to asset.value)
        // The unreadable download is deleted, not kept in the media directory.
        assertTrue(!teamFile(broken).exists())
    }
}
