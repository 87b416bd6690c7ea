/*
 * Tests the takes list and review screens against a real StudioStore: starring, deleting with the
 * files tied to a take, folder and star filters, the review's callbacks, saving to the gallery and
 * sharing, and joining takes with success and failure. Takes are made by take(), which writes a
 * file in takeDirectory and registers it with the store. mp4() produces a short muxed H.264 file
 * for the join that must succeed. until() advances the main looper in 20 ms steps because
 * persistence, playback and joining run asynchronously.
 */
package de.valleza.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TakesTest {
    /**
     * A plain compose rule: each test sets TakeReview or TakesScreen as content directly.
     */
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Runs the main looper with the clock moving (ExoPlayer and Transformer wait on it) until [done]. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Up to 15 s of wall time; each round advances the looper by 20 ms so player and
        // transformer callbacks fire.
        while (!done()) { assertTrue("timed out", System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }
    /**
     * A new StudioStore over the same files, returned once loaded; called a second time in a test,
     * it reads back what the first wrote.
     */
    private fun store() = StudioStore(app).also { until { it.ready } }
    /**
     * Writes the bytes as the take's file in takeDirectory, then adds the take; the two default
     * bytes are no valid video.
     */
    private fun take(store: StudioStore, title: String, project: String = "", bytes: ByteArray = byteArrayOf(1, 2)) =
        Take(scriptId = "s-$title", title = title, fileName = "$title.mp4", scriptSnapshot = "Text $title", durationMs = 2_000, projectId = project)
            .also { File(store.takeDirectory, it.fileName).writeBytes(bytes); store.addTake(it) }
    /**
     * Counts nodes with the text, so absence gives false rather than an error.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A small H.264 MP4 (fake picture data is enough: one file is joined by copying its samples). */
    private fun mp4(): ByteArray {
        // Appends a 1 bit, pads with 0 bits to a whole byte and packs each 8 bits: bits("101")
        // gives 1011, padded to 10110000, one byte 0xB0.
        fun bits(s: String) = (s + "1").padEnd((s.length + 8) / 8 * 8, '0').chunked(8).map { it.toInt(2).toByte() }.toByteArray()
        // Fixed leading bytes followed by bit-packed fields built with bits.
        val sps = byteArrayOf(0, 0, 0, 1, 0x67, 66, 0xC0.toByte(), 30) + bits("11011010000001010000011111100")
        val file = File.createTempFile("take", ".mp4")
        // The muxer writes straight into a temporary file, which is read back as bytes once
        // closed.
        val muxer = Mp4Muxer.Builder(FileOutputStream(file)).build()
        // One 320 by 240 H.264 track, with sps and a second byte array as its initialization data.
        val track = muxer.addTrack(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(320).setHeight(240)
            .setInitializationData(listOf(sps, byteArrayOf(0, 0, 0, 1, 0x68, 0xCE.toByte(), 0x38, 0x80.toByte()))).build())
        // 30 samples at 33,333 µs apart, about one second; only the first has its own header byte
        // and flag 1.
        repeat(30) { i ->
            val sample = byteArrayOf(0, 0, 0, 1, if (i == 0) 0x65 else 0x41, 0x88.toByte(), 0x84.toByte(), 0x21)
            muxer.writeSampleData(track, ByteBuffer.wrap(sample), BufferInfo(i * 33_333L, sample.size, if (i == 0) 1 else 0))
        }
        // Closing finishes the file; only then are its bytes read.
        muxer.close()
        return file.readBytes()
    }

    @Test
    fun starFromTheReviewPersists() {
        val store = store()
        val id = take(store, "Strand").id
        // The review is built from store.takes, so it recomposes with the starred state the store
        // holds.
        compose.setContent { CueTheme("Dunkel") { store.takes.firstOrNull { it.id == id }?.let { TakeReview(it, store, {}, {}, {}, {}, {}, {}, {}) } } }
        compose.onNodeWithContentDescription("Mit Stern markieren").performClick()
        compose.onNodeWithContentDescription("Stern entfernen").assertExists()
        // Polls the saved JSON until the star is written, since the store writes asynchronously.
        until { File(app.filesDir, "studio.json").readText().contains("\"starred\":true") }
        // A second store loaded from disk sees the take as starred.
        assertTrue(store().takes.single { it.id == id }.starred)
    }

    @Test
    fun deletingATakeRemovesItsFiles() {
        val store = store()
        store.saveProject(StudioProject("p1", "Sommer"))
        val take = take(store, "Strand", "p1")
        val media = File(app.filesDir, "media").apply { mkdirs() }
        // Every file tied to the take's id: the video, a wav and a json under media, and
        // edit-<id>.json in filesDir.
        val files = listOf(store.takeFile(take), File(media, "capture-${take.id}.wav"), File(media, "capture-${take.id}.json"), File(app.filesDir, "edit-${take.id}.json"))
        files.forEach { it.writeText("x") }
        compose.setContent { CueTheme("Dunkel") { TakesScreen(store) {} } }
        // Opens the project's folder; the long press then brings up the delete action for that
        // take.
        compose.onNodeWithText("Sommer").performClick()
        compose.onNodeWithText("Strand").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Aufnahme löschen: Strand").performClick()
        // Confirms in the dialog.
        compose.onNodeWithText("Löschen").performClick()
        compose.waitForIdle()
        assertTrue(store.takes.isEmpty())
        // The path is the failure message, naming any file left behind.
        files.forEach { assertFalse(it.path, it.exists()) }
    }

    @Test
    fun foldersAndTheStarredFilterListTheirTakes() {
        val store = store()
        store.saveProject(StudioProject("p1", "Sommer")); store.saveProject(StudioProject("p2", "Winter"))
        // Sommer holds Strand and starred Eis, Winter holds Schnee, and Solo has no project.
        take(store, "Strand", "p1"); store.star(take(store, "Eis", "p1")); take(store, "Schnee", "p2"); take(store, "Solo")
        compose.setContent { CueTheme("Dunkel") { TakesScreen(store) {} } }
        // Sommer's card counts its two takes.
        compose.onNodeWithText("2 Videos").assertExists()
        compose.onNodeWithText("Sommer").performClick()
        assertTrue(shown("Strand") && shown("Eis") && !shown("Schnee") && !shown("Solo"))
        compose.onNodeWithText("Nur mit Stern").performClick()
        // The filter keeps only the starred take within the folder.
        assertTrue(shown("Eis") && !shown("Strand"))
        compose.onNodeWithContentDescription("Zurück").performClick()
        // Takes with an empty projectId are listed under this entry.
        compose.onNodeWithText("Aufnahmen ohne Skript").performClick()
        assertTrue(shown("Solo") && !shown("Strand") && !shown("Schnee"))
    }

    @Test
    fun reviewButtonsCallWhatTheAppHandedIn() {
        val store = store()
        val take = take(store, "Strand")
        val calls = mutableListOf<String>()
        compose.setContent {
            // Each callback appends its own name, so calls records which button invoked which
            // parameter and in what order.
            CueTheme("Dunkel") { TakeReview(take, store, { calls += "back" }, { calls += "record" }, { calls += "edit" }, { calls += "publish" }, { calls += "team" }, { calls += "projects" }, { calls += "profile" }) }
        }
        // Clicked in this order; the expected list below maps each label to its parameter.
        listOf("Veröffentlichen", "An Team senden", "Neu aufnehmen", "Schneiden").forEach { compose.onNodeWithText(it).performScrollTo().performClick() }
        compose.onNodeWithContentDescription("Zurück").performClick()
        // The bottom bar's two icon buttons (home, folder) carry no label.
        val unlabelled = SemanticsMatcher("unlabelled button") { it.config.getOrNull(SemanticsProperties.Role) == Role.Button && SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config }
        // The first and second such buttons in the semantics tree, clicked in that order.
        compose.onAllNodes(unlabelled).apply { get(0).performClick(); get(1).performClick() }
        // The four labels give publish, team, record and edit; Zurück gives back; the two
        // unlabelled buttons give projects, then profile.
        assertEquals(listOf("publish", "team", "record", "edit", "back", "projects", "profile"), calls)
    }

    @Test
    fun reviewSavesTheTakeToTheGalleryAndSharesIt() {
        val store = store()
        // Three bytes that must arrive unchanged in the gallery.
        val take = take(store, "Strand", bytes = byteArrayOf(7, 8, 9))
        val resolver = shadowOf(app.contentResolver)
        val gallery = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), gallery) // the first row inserted
        compose.setContent { CueTheme("Dunkel") { TakeReview(take, store, {}, {}, {}, {}, {}, {}, {}) } }
        compose.onNodeWithText("In Galerie speichern").performScrollTo().performClick()
        // The save ends by setting store.error, so the test waits for it to be non-null.
        until { store.error != null }
        // Exactly one MediaStore row was inserted, and its values place the file under Movies/Cue
        // Studio.
        val row = resolver.insertStatements.single().contentValues
        assertEquals("Movies/Cue Studio", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("Strand-Strand.mp4", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertArrayEquals(byteArrayOf(7, 8, 9), gallery.toByteArray())
        compose.onNodeWithText("Teilen").performScrollTo().performClick()
        compose.waitForIdle()
        // The share goes through a chooser, whose EXTRA_INTENT holds the actual send intent.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The stream URI comes from the app's own files authority.
        assertEquals("de.valleza.app.files", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
    }

    @Test
    fun joinedTakeIsAddedAndKeptWhenTheScreenCloses() {
        val store = store()
        store.saveProject(StudioProject("p1", "Sommer"))
        // Only this take holds a real MP4 from mp4(); joining one take copies its samples.
        val source = take(store, "Strand", "p1", mp4())
        var open by mutableStateOf(true)
        compose.setContent { CueTheme("Dunkel") { if (open) TakesScreen(store) {} } }
        compose.onNodeWithText("Sommer").performClick()
        // Selection mode, then the single take is chosen.
        compose.onNodeWithText("Auswählen").performClick()
        compose.onNodeWithText("Strand").performClick()
        compose.onNodeWithText("Takes zusammenfügen").performClick()
        compose.onNodeWithText("Zusammenfügen").performClick()
        until { shown("Zusammengefügtes Video fertig") }
        // The new take is the one whose id differs from the source's.
        val joined = store.takes.first { it.id != source.id }
        // The title adds · Schnitt to the source title, and the section counts the takes joined.
        assertEquals("Strand · Schnitt" to "1 Takes kombiniert", joined.title to joined.section)
        // Script snapshot and duration come from the source take's fields, here 2,000 ms.
        assertEquals("Text Strand" to 2_000L, joined.scriptSnapshot to joined.durationMs)
        compose.onNodeWithText("Schließen").performClick()
        // Removing the screen after the result is closed must keep the joined file.
        open = false
        compose.waitForIdle()
        assertTrue(store.takeFile(joined).length() > 0)
        // Joining leaves the source file in place.
        assertTrue(store.takeFile(source).exists())
    }

    @Test
    fun failedJoinAddsNothingAndLeavesNoFile() {
        val store = store()
        store.saveProject(StudioProject("p1", "Sommer"))
        // Both files hold only the two default bytes, so the join cannot read them.
        take(store, "Strand", "p1"); take(store, "Eis", "p1")
        compose.setContent { CueTheme("Dunkel") { TakesScreen(store) {} } }
        compose.onNodeWithText("Sommer").performClick()
        compose.onNodeWithText("Auswählen").performClick()
        compose.onNodeWithText("Eis").performClick(); compose.onNodeWithText("Strand").performClick()
        // Selecting two takes updates the counter.
        compose.onNodeWithText("2 ausgewählt").assertExists()
        compose.onNodeWithText("Takes zusammenfügen").performClick()
        compose.onNodeWithText("Zusammenfügen").performClick()
        until { store.error != null }
        // The failure is reported through store.error with this prefix.
        assertTrue(store.error!!.startsWith("Zusammenfügen fehlgeschlagen: "))
        assertEquals(2, store.takes.size)
        // Only the two source files remain, so no partial output is left behind.
        assertEquals(setOf("Strand.mp4", "Eis.mp4"), store.takeDirectory.list()!!.toSet())
    }
}
