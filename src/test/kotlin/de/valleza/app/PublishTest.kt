/*
 * Checks PublishScreen for one take: the typed caption and chosen channel come back after the
 * screen leaves and re-enters the composition, the ZIP package is written through a
 * create-document result on another thread, and the cover is inserted into MediaStore. Each test
 * builds a loaded StudioStore and adds a take through take(), which also writes the video file and
 * registers one frame for it. The screen is then composed, either with open() or directly. until()
 * drives the main looper in 20 ms steps because the store and the screen finish their work
 * asynchronously.
 */
package de.valleza.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class PublishTest {
    /**
     * A plain ComponentActivity hosts the screen, so shadowOf(compose.activity) sees the
     * activity-result request that PublishScreen starts.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun until(done: () -> Boolean) {
        // Wall-clock limit of 15 s; each round advances the main looper by 20 ms so posted
        // callbacks and delayed work run.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) { assertTrue("timed out", System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }
    /**
     * Counts matching nodes, so it can be polled without throwing while the text is absent.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A take whose file holds "VIDEO"; the device's frame decoder is stood in by Robolectric's retriever. */
    private fun take(store: StudioStore) = Take(scriptId = "s", title = "Sommer Reel", fileName = "reel.mp4", scriptSnapshot = "", durationMs = 10_000).also {
        // The file is written before addTake; then a frame at time 0 is registered for its path so
        // a cover can be decoded from it.
        store.takeFile(it).writeText("VIDEO"); store.addTake(it)
        ShadowMediaMetadataRetriever.addFrame(store.takeFile(it).absolutePath, 0L, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
    }
    private fun open(store: StudioStore, take: Take) {
        compose.setContent { CueTheme("Dunkel") { PublishScreen(take, store) {} } }
        // Waits for the first step's heading, which shows once the screen has loaded.
        until { shown("1 · Beitrag vorbereiten") }
    }

    @Test
    fun draftTypedInTheScreenIsThereWhenItOpensAgain() {
        val store = StudioStore(app).also { s -> until { s.ready } }
        val take = take(store)
        // Toggling this state removes PublishScreen from the composition and later brings a new
        // instance back.
        var visible by mutableStateOf(true)
        compose.setContent { CueTheme("Dunkel") { if (visible) PublishScreen(take, store) {} } }
        until { shown("1 · Beitrag vorbereiten") }
        compose.onNodeWithText("Beitragstext").performTextInput("Sommer am See #reel")
        // Chooses the channel, the second piece of draft state checked after reopening.
        compose.onNodeWithText("TikTok").performClick()
        visible = false
        // The screen leaves the composition here, so what the reopened screen shows does not come
        // from the removed instance's memory.
        compose.waitForIdle()
        visible = true
        until { shown("Kanal: TikTok") }
        compose.onNodeWithText("Sommer am See #reel").assertExists()
        // The draft is kept as publish-<take id>.json in the app's files directory.
        assertTrue(File(app.filesDir, "publish-${take.id}.json").exists())
    }

    @Test
    fun packageZipHoldsVideoCoverCaptionAndReadme() {
        val store = StudioStore(app).also { s -> until { s.ready } }
        val take = take(store)
        // A draft saved up front at the path the screen uses, so beitrag.txt gets this caption.
        PublishDraft(caption = "Hallo #sommer").save(File(app.filesDir, "publish-${take.id}.json"))
        val target = Uri.parse("content://docs/paket.zip")
        var writer: Thread? = null // the package is written off the main thread
        // Records the thread of each write; shadowOf registers this stream as the one the content
        // resolver opens for the target URI.
        val zip = object : ByteArrayOutputStream() { override fun write(b: ByteArray, off: Int, len: Int) { writer = Thread.currentThread(); super.write(b, off, len) } }
            .also { shadowOf(app.contentResolver).registerOutputStream(target, it) }
        open(store, take)
        compose.onNodeWithText("Paket (ZIP) speichern").performScrollTo().performClick()
        // The button starts a create-document request for a result; its suggested title turns the
        // space in the take title into a hyphen and adds -Metricool.zip.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals("Sommer-Reel-Metricool.zip", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        // Answers the request as the picker would, with the target URI, which makes the screen
        // write the package.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
        until { shown("Paket gespeichert.") }
        // At least one write happened, and it was not on the main looper's thread.
        assertTrue(writer != null && writer != Looper.getMainLooper().thread)
        // Reads every entry in order; toMap keeps that order, so the next line also checks the
        // order of the entries.
        val entries = ZipInputStream(zip.toByteArray().inputStream()).use { z -> generateSequence { z.nextEntry }.map { it.name to z.readBytes() }.toList() }.toMap()
        assertEquals(listOf("Sommer-Reel.mp4", "cover.jpg", "beitrag.txt", "auftrag.json", "BITTE-LESEN.txt"), entries.keys.toList())
        // The video is copied byte for byte, under a name built from the title.
        assertArrayEquals("VIDEO".toByteArray(), entries["Sommer-Reel.mp4"])
        assertTrue(entries["cover.jpg"]!!.isNotEmpty())
        assertEquals("Hallo #sommer", String(entries["beitrag.txt"]!!))
        // The readme starts with a fixed heading line and then the take title.
        assertTrue(String(entries["BITTE-LESEN.txt"]!!).startsWith("Cue Studio · Übergabe für Metricool\nTitel: Sommer Reel\n"))
    }

    @Test
    fun coverSavedToTheGalleryIsInTheAppsPicturesFolder() {
        val store = StudioStore(app).also { s -> until { s.ready } }
        val take = take(store)
        val resolver = shadowOf(app.contentResolver)
        val picture = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), picture) // the first row inserted
        open(store, take)
        compose.onNodeWithText("Cover in Galerie speichern").performScrollTo().performClick()
        // Waits until an update is recorded; the insert, the update's IS_PENDING value and the
        // picture bytes are checked after it.
        until { resolver.updateStatements.isNotEmpty() }
        val row = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.uri)
        // The row places the picture in Pictures/Cue Studio, named after the take title with
        // -cover.jpg.
        assertEquals("Pictures/Cue Studio", row.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("Sommer-Reel-cover.jpg", row.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // IS_PENDING set to 0 in the one update marks the picture as finished.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertTrue(picture.size() > 0)
    }
}
