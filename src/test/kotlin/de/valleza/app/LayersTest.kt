/*
 * Tests the video editor's layers, music clips and panels under Robolectric: SRT parsing,
 * importing picked files into an EditProject, undo, and the Compose editor panels. A small
 * ContentProvider under authority "h9.files" answers name and type queries for content URIs, and
 * each test registers the bytes behind a URI through the shadow content resolver. The editor's
 * state holders (project, history, future, gesture, selected, position) are fields that are passed
 * into the functions under test the way the editor wires them, so the assertions read results
 * straight from them. The project starts with end 10_000 and the playhead at 4_000, and history
 * gains one entry per committed change.
 */
package de.valleza.app

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Names and types content://h9.files/<name> the way a document provider does; the bytes are registered per test. */
class PickedFiles : ContentProvider() {
    /**
     * Returning true marks the provider as loaded, so the resolver routes "h9.files" URIs to it.
     */
    override fun onCreate() = true
    /**
     * The type comes from the extension after the last dot of the last path segment, e.g.
     * "sticker.png" gives "png" and then "image/png". An unknown extension gives null, and a URI
     * without a path segment throws through the !!.
     */
    override fun getType(uri: Uri) = mapOf("png" to "image/png", "mp3" to "audio/mpeg", "srt" to "application/x-subrip", "txt" to "text/plain")[uri.lastPathSegment!!.substringAfterLast('.')]
    /**
     * Projection, selection and sort are ignored: the cursor has one row with only DISPLAY_NAME,
     * set to the last path segment, e.g. "song.mp3".
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Writes are not supported: insert returns null, while delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class LayersTest {
    /**
     * The rule hosts setContent for the UI tests; the tests that don't compose anything leave it
     * unused.
     */
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so a StudioStore is only built on first use, in the tests that read store.error or
     * pass the store on.
     */
    private val store by lazy { StudioStore(app) }
    /**
     * Imported items are expected to run to this end of 10_000.
     */
    private val project = mutableStateOf(EditProject(end = 10_000))
    /**
     * history and future are the undo and redo stacks; the tests count history entries to tell how
     * many changes were committed.
     */
    private val history = mutableStateListOf<EditProject>()
    private val future = mutableStateListOf<EditProject>()
    /**
     * While non-null, this holds the project as it was when a drag began, so a whole gesture
     * becomes one undo step.
     */
    private val gesture = mutableStateOf<EditProject?>(null)
    private val selected = mutableStateOf<String?>(null)
    /**
     * The playhead in milliseconds; imports and new text start here.
     */
    private val position = mutableLongStateOf(4_000)

    /**
     * Registers PickedFiles for "h9.files" before each test, so the URIs made by picked resolve to
     * it.
     */
    @Before fun files() { Robolectric.setupContentProvider(PickedFiles::class.java, "h9.files") }

    /**
     * The extension of name decides the type through getType, and the registered bytes are what
     * the code under test reads when it opens the URI.
     */
    private fun picked(name: String, bytes: ByteArray): Uri = Uri.parse("content://h9.files/$name").also { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes)) }

    @Test
    fun parseSrtReadsCuesSkipsTheMalformedOneAndCutsAtTheEnd() {
        // A BOM and CRLF line endings around four cues: cue 2 uses "->" and is malformed, cue 3
        // runs past the 8_000 ms end, and cue 4 starts at 9_500, after that end.
        val srt = "\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\nHallo\r\nWelt\r\n\r\n2\r\n00:00:03,000 -> 00:00:04,000\r\nkaputt\r\n\r\n3\r\n00:00:05,200 --> 00:00:09,000\r\nEnde\r\n\r\n4\r\n00:00:09,500 --> 00:00:11,000\r\nzu spät\r\n"
        val layers = parseSrt(srt, 8_000)
        // The two text lines of cue 1 are joined with "\n". Cue 2 (bad arrow) and cue 4 (starts
        // after 8_000) give no layer.
        assertEquals(listOf("Hallo\nWelt", "Ende"), layers.map { it.text })
        // Cue 3 is kept but its end of 9_000 is cut to 8_000.
        assertEquals(listOf(1_000L to 2_500L, 5_200L to 8_000L), layers.map { it.start to it.end })
        // Text with no timing line gives an empty list rather than an exception.
        assertTrue(parseSrt("nur Text\n\nohne Zeiten", 8_000).isEmpty())
    }

    @Test
    fun importedPictureIsALayerAtThePlayheadAndAudioAMusicClip() = runBlocking {
        val library = MediaLibrary(app)
        // A PNG becomes a layer from playhead 4_000 to project end 10_000 and is selected.
        importMediaFile(library, store, picked("sticker.png", byteArrayOf(1, 2, 3)), position, project, history, future, gesture, selected)
        val layer = project.value.layers.single()
        assertEquals(listOf(4_000L, 10_000L, layer.id), listOf(layer.start, layer.end, selected.value))
        // The asset's mime is what PickedFiles.getType returned for the extension.
        assertEquals("image/png", library.assets.single { it.id == layer.assetId }.mime)
        // Moving the playhead to 2_000 shows that the clip starts at the current position and not
        // at the earlier 4_000.
        position.longValue = 2_000
        importMediaFile(library, store, picked("song.mp3", byteArrayOf(4, 5)), position, project, history, future, gesture, selected)
        val clip = project.value.audio.single()
        // The clip runs from 2_000 to 10_000, and the selection switches from the layer to the
        // clip.
        assertEquals(listOf(2_000L, 10_000L, clip.id), listOf(clip.start, clip.end, selected.value))
        // Each of the two imports is one undo entry.
        assertEquals(2, history.size)
        // A file that is neither picture nor audio is refused and leaves the project as it was.
        val before = project.value
        importMediaFile(library, store, picked("notes.txt", byteArrayOf(6)), position, project, history, future, gesture, selected)
        // The refusal is stored as store.error rather than thrown out of importMediaFile.
        assertEquals("Bitte Bild oder Audiodatei wählen.", store.error)
        assertEquals(before, project.value)
        // A refused import adds no undo entry.
        assertEquals(2, history.size)
    }

    @Test
    fun subtitleImportAddsTimedLayersAndUndoRestoresTheProject() = runBlocking {
        // Kept so that the test can compare the project after undo and after the failed import.
        val before = project.value
        // Two cues with plain LF line endings, 500–1_500 and 2_000–3_000 ms.
        importSubtitles(store, app, picked("clip.srt", "1\n00:00:00,500 --> 00:00:01,500\nEins\n\n2\n00:00:02,000 --> 00:00:03,000\nZwei\n".toByteArray()), project, history, future, gesture, selected)
        assertEquals(listOf("Eins", "Zwei"), project.value.layers.map { it.text })
        // The first subtitle layer is selected.
        assertEquals(project.value.layers.first().id, selected.value)
        // A single undo removes both layers, so the whole import is one history entry.
        undo(history, future, project)
        assertEquals(before, project.value)
        // The text has no timing line, so parsing yields nothing, the error is set and the project
        // stays as before.
        importSubtitles(store, app, picked("leer.srt", "kein Untertitel".toByteArray()), project, history, future, gesture, selected)
        assertEquals("Keine gültigen SRT-Untertitel gefunden.", store.error)
        assertEquals(before, project.value)
    }

    @Test
    fun editorLayersSelectsMovesAndDeletesALayer() {
        // x is left at its default, which the drag assertion below takes to be .5, so the layer
        // sits at the frame's centre.
        val layer = VideoLayer(text = "Hallo", y = .5f, start = 0, end = 5_000)
        project.value = EditProject(end = 10_000, layers = listOf(layer))
        compose.setContent {
            // A fixed 300 × 500 dp frame gives the layers a known size for turning pixels into
            // fractions.
            Box(Modifier.size(300.dp, 500.dp).testTag("frame")) {
                // Time 1_000 lies inside the layer's 0–5_000 range, so the layer is drawn and can
                // be hit.
                EditorLayers(project.value, MediaLibrary(app), 1_000, selected.value, onTitle = {}, onSelect = { selected.value = it },
                    // Wired as the video editor does: one whole gesture is one undo step.
                    onChange = { l -> if (gesture.value == null) gesture.value = project.value; change(history, future, gesture, project, project.value.copy(layers = project.value.layers.map { if (it.id == l.id) l else it })) },
                    onDelete = { id -> change(history, future, gesture, project, project.value.copy(layers = project.value.layers.filterNot { it.id == id })); selected.value = null }, onDone = { gesture.value = null })
            }
        }
        // The tap at the frame centre lands on the layer at (.5, .5) and selects it through
        // onSelect.
        compose.onNodeWithTag("frame").performTouchInput { click(center) }
        compose.waitForIdle()
        assertEquals(layer.id, selected.value)
        // One continuous drag: five moves of 20 px to the right between a single down and up.
        compose.onNodeWithTag("frame").performTouchInput { down(center); repeat(5) { moveBy(Offset(20f, 0f)) }; up() }
        compose.waitForIdle()
        // Five 20 px steps move the centre by 100 px of the frame's width.
        assertEquals(.5f + 100f / compose.onNodeWithTag("frame").fetchSemanticsNode().size.width, project.value.layers.single().x, .001f)
        // The drag is purely horizontal, so y must not change.
        assertEquals(.5f, project.value.layers.single().y, .001f)
        // Only one entry, holding the layer before the drag: gesture was set on the first onChange
        // and reused for the other four.
        assertEquals(listOf(layer), history.single().layers)
        // onDone cleared the gesture when the finger lifted.
        assertNull(gesture.value)
        // The delete button acts on the selected layer; onDelete removes it and clears the
        // selection.
        compose.onNodeWithContentDescription("Ebene löschen").performClick()
        compose.waitForIdle()
        assertTrue(project.value.layers.isEmpty())
        assertNull(selected.value)
    }

    @Test
    fun pickerAddsLibraryMusicAtThePlayheadAndTextIsTypedIntoANewLayer() {
        val library = MediaLibrary(app)
        // The song goes into the library only; the project gets it when it is picked in the
        // dialog.
        val song = library.import(picked("beat.mp3", byteArrayOf(1)))
        // picker holds which list PickerDialog shows; here it opens on "audio".
        val picker = mutableStateOf<String?>("audio")
        val tab = mutableIntStateOf(2)
        val toolsOpen = mutableStateOf(false)
        compose.setContent {
            Column {
                PickerDialog(picker, project, store, position, history, future, gesture, selected)
                TextStickerPanel(selected, project, position, picker, tab, history, future, gesture)
            }
        }
        // Clicking the song adds it as a clip at playhead 4_000 and closes the dialog by setting
        // picker to null.
        compose.onNodeWithText(song.name).performClick()
        compose.waitForIdle()
        assertEquals(listOf(song.id to 4_000L), project.value.audio.map { it.assetId to it.start })
        assertNull(picker.value)
        // addText is expected to switch tab to 0, where TextStickerPanel shows the new layer's
        // text field.
        addText(store, project, position, history, future, gesture, selected, tab, toolsOpen)
        assertEquals(0, tab.intValue)
        // The only node that accepts text is the new layer's field.
        compose.onNode(hasSetTextAction()).performTextReplacement("Neu hier")
        compose.waitForIdle()
        val text = project.value.layers.single()
        // The new layer runs from playhead 4_000 to 7_000, 3_000 ms long.
        assertEquals(listOf("Neu hier", 4_000L, 7_000L), listOf(text.text, text.start, text.end))
        // The test expects three undo entries across picking the clip, adding the layer and
        // typing.
        assertEquals(3, history.size)
    }

    @Test
    fun filterPanelSetsTheLook() {
        val toolsOpen = mutableStateOf(true)
        // FilterPanel gets tab state 3 and writes its choices into the project.
        compose.setContent { FilterPanel(toolsOpen, project, mutableIntStateOf(3), history, future, gesture) }
        compose.onNodeWithText("9:16").performClick()
        // The second toggleable node is the one expected to switch monochrome on, as the assertion
        // below checks.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitForIdle()
        assertEquals("9:16" to true, project.value.ratio to project.value.monochrome)
    }
}
