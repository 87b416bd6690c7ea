/*
 * Tests the video editor: the edit functions with their undo and redo stacks, the cutter UI
 * trimming and changing the look and saving on leaving, the Media3 composition built by
 * VideoExporter, replacing a take after a render, and the preview jumping between clips. The
 * history, future and gesture states are passed to split, change, undo, redo and the workspace.
 * While gesture is set, a run of changes counts as one undo step. Edits end up in EditProject,
 * which save and read persist per take. Where the host cannot decode or encode video, the tests
 * register metadata, override render, or wrap the player in a proxy.
 */
package de.valleza.app

import android.app.Application
import android.graphics.Color
import android.media.MediaMetadataRetriever
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.media3.effect.Brightness
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.RgbFilter
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class VideoEditorTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Earlier project states for undo; each recorded change pushes the state it replaced.
     */
    private val history = mutableStateListOf<EditProject>()
    /**
     * Undone states that redo can restore.
     */
    private val future = mutableStateListOf<EditProject>()
    /**
     * While non-null, changes join a single undo step. The first test sets it before a gesture and
     * clears it after.
     */
    private val gesture = mutableStateOf<EditProject?>(null)

    /**
     * Writes a small source file and registers a take with a nominal length of 10 s.
     */
    private fun take(store: StudioStore) = Take(scriptId = "s", title = "Take", fileName = "take.mp4", scriptSnapshot = "", durationMs = 10_000)
        .also { File(store.takeDirectory, it.fileName).writeText("source"); store.addTake(it) }

    @Test
    fun editsMadeWithTheEditorsFunctionsUndoRedoAndReadBack() {
        val store = readyStore(); val take = take(store)
        val project = mutableStateOf(EditProject(end = 10_000))
        // Splitting the single 0–10 000 clip at 4 000 gives 0–4 000 and 4 000–10 000. Split, move
        // and transition each add a history entry, so there are three after undo and redo, and the
        // gesture makes four.
        split(store, mutableStateOf(null), project, mutableLongStateOf(4_000), history, future, gesture)
        val (first, second) = project.value.clips
        // Moving the second clip one place earlier gives the order 4 000–10 000, then 0–4 000.
        change(history, future, gesture, project, moveClip(project.value, second.id, -1))
        // A 600 ms wipe at the cut after clip 0 becomes clip 0's fadeOut and clip 1's fadeIn, both
        // styled wipe.
        change(history, future, gesture, project, withTransition(project.value, 0, "wipe", Color.WHITE, 600))
        assertEquals(listOf(4_000L to 10_000L, 0L to 4_000L), project.value.clips.map { it.start to it.end })
        assertEquals(listOf(0L to 600L, 600L to 0L), project.value.clips.map { it.fadeIn to it.fadeOut })
        assertEquals(listOf("wipe", "wipe"), listOf(project.value.clips[0].fadeOutStyle, project.value.clips[1].fadeStyle))
        val done = project.value
        undo(history, future, project)
        assertEquals(listOf(0L, 0L), project.value.clips.map { it.fadeOut + it.fadeIn })
        redo(history, future, project)
        assertEquals(done, project.value)
        // A gesture is one undo step however many changes it makes.
        gesture.value = project.value
        // first is the 0–4 000 clip, now at index 1, so its start moves from 0 to 300 over three
        // changes while history grows by only one.
        repeat(3) { change(history, future, gesture, project, project.value.copy(clips = project.value.clips.map { c -> if (c.id == first.id) c.copy(start = c.start + 100) else c })) }
        gesture.value = null
        assertEquals(4, history.size)
        assertEquals(300L, project.value.clips[1].start)
        // A cut closer than 100 ms to a clip edge is refused.
        split(store, mutableStateOf(null), project, mutableLongStateOf(5_950), history, future, gesture)
        assertEquals("Hier kann nicht geschnitten werden.", store.error)
        assertEquals(4, history.size)
        // The whole project is compared after reading, so save and read must round-trip every
        // field.
        project.value.save(app, take)
        assertEquals(project.value, EditProject.read(app, take))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun cutterTrimsWithTheGripUndoesAndSavesWhenLeaving() {
        val store = readyStore(); val take = take(store)
        var left = false
        // back records leaving the editor, and the back press at the end must trigger it after the
        // editor saves.
        compose.setContent { VideoEditor(take, store, back = { left = true }, saved = {}) }
        compose.onNodeWithText("Video").performClick()
        // Swiping the start grip right trims the clip's start. Undo followed by redo leaves that
        // trim in place.
        compose.onNodeWithContentDescription("Anfang kürzen").performTouchInput { swipeRight(centerX, centerX + 300f) }
        compose.onNodeWithContentDescription("Rückgängig").performClick()
        compose.onNodeWithContentDescription("Wiederholen").performClick()
        // Each look change is an undo step of its own, and a slider drag is one.
        compose.onNodeWithText("Look").performScrollTo().performClick()
        compose.onNodeWithText("1:1").performClick()
        // Toggles the control beside the Schwarzweiß label; the undo after it reverts only this
        // toggle and keeps the 1:1 ratio.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Schwarzweiß")))[1].performClick()
        compose.onNodeWithContentDescription("Rückgängig").performClick()
        // The slider moves in one swipe, and one undo reverts the whole drag; the saved brightness
        // of 0 checks that nothing of it remains.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0].performTouchInput { swipeRight(centerX, right - 40f) }
        compose.onNodeWithContentDescription("Rückgängig").performClick()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertTrue(left)
        val project = EditProject.read(app, take); val saved = project.clips.single()
        // The exact trim depends on the swipe, so only a range is checked, and the untouched end
        // stays at 10 000.
        assertTrue(saved.start in 100L..9_900L)
        assertEquals(10_000L, saved.end)
        assertEquals(listOf("1:1", false, 0f), listOf(project.ratio, project.monochrome, project.brightness))
    }

    @Test
    fun compositionHasTheClipsTrimsEffectsAndMusicTheProjectSays() {
        val source = File(app.cacheDir, "source.mp4").apply { writeText("video") }
        // The shadowed retriever reports the durations registered here: 10 s for the source and 3
        // s for the song.
        ShadowMediaMetadataRetriever.addMetadata(source.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
        val media = File(app.filesDir, "media").apply { mkdirs() }
        File(media, "song.media").writeText("music")
        // The song is a .media file plus a .json entry naming it under files/media, so
        // MediaLibrary(app) can resolve assetId song.
        File(media, "song.json").writeText("""{"id":"song","name":"Song","fileName":"song.media","mime":"audio/mpeg"}""")
        ShadowMediaMetadataRetriever.addMetadata(File(media, "song.media").absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        val project = EditProject(end = 10_000, ratio = "1:1", brightness = .2f, monochrome = true, outputHeight = 720, fps = 30, originalVolume = .5f,
            layers = listOf(VideoLayer(text = "Hallo")),
            clips = listOf(VideoClip(start = 1_000, end = 4_000, fadeOut = 500), VideoClip(start = 6_000, end = 9_000, fadeIn = 500)),
            audio = listOf(AudioClip(assetId = "song", start = 1_000, end = 5_000, volume = .3f)))
        val exporter = VideoExporter(app)
        // The composition has two sequences: the clips and the music track.
        val composition = exporter.composition(source, project, MediaLibrary(app))
        val (video, music) = composition.sequences
        assertEquals(listOf(1_000L to 4_000L, 6_000L to 9_000L), video.editedMediaItems.map { it.mediaItem.clippingConfiguration.let { c -> c.startPositionMs to c.endPositionMs } })
        val item = video.editedMediaItems.first()
        // The effect classes are compared in order, so reordering the chain fails this test.
        assertEquals(listOf(Presentation::class, Brightness::class, RgbFilter::class, Presentation::class, OverlayEffect::class, FrameDropEffect::class), item.effects.videoEffects.map { it::class })
        assertTrue(item.effects.audioProcessors.single() is VolumeProcessor)
        // Music: a gap up to its start, the 3 s file looped to fill 4 s, silence to the 6 s end.
        assertEquals(listOf("gap" to 1_000_000L, "song" to 0L, "song" to 0L, "gap" to 1_000_000L), music.editedMediaItems.map { if (it.mediaItem.localConfiguration == null) "gap" to it.durationUs else "song" to it.mediaItem.clippingConfiguration.startPositionMs })
        // The clips total 3 000 + 3 000 = 6 000 ms, and the music covers 1 000–5 000. That gives a
        // 1 s gap, the song from 0 to 3 000, a loop from 0 to 1 000, and then a 1 s gap to 6 000.
        assertEquals(listOf(3_000L, 1_000L), music.editedMediaItems.filter { it.mediaItem.localConfiguration != null }.map { it.mediaItem.clippingConfiguration.endPositionMs })
        // A missing music file fails the export through its callback and leaves no output behind.
        val output = File(app.cacheDir, "out.mp4").apply { writeText("partial") }
        var error: String? = null
        // The audio clip names the asset gone, which has no files in the library.
        exporter.render(source, output, project.copy(audio = listOf(AudioClip(assetId = "gone", end = 2_000))), MediaLibrary(app)) { error = it }
        assertEquals("Die Musikdatei fehlt.", error)
        assertFalse(output.exists())
    }

    @Test
    fun finishedRenderReplacesTheTakesFileAndCallsSaved() {
        val store = readyStore(); val take = take(store)
        val rendered = mutableListOf<File>()
        // Transformer needs the device's codecs and GL; this exporter writes the result itself.
        var failure: String? = null
        // Keeps render's contract: it writes edit and the project duration to output, then reports
        // failure or null through done.
        val exporter = object : VideoExporter(app) {
            override fun render(file: File, output: File, project: EditProject, library: MediaLibrary, done: (String?) -> Unit) { rendered += file; if (failure == null) output.writeText("edit ${project.duration()}"); done(failure) }
        }
        // A single clip from 2 000 to 7 000 gives a duration of 5 000, which appears in the file
        // text and in the take's durationMs.
        val project = mutableStateOf(EditProject(end = 10_000, clips = listOf(VideoClip(start = 2_000, end = 7_000))))
        val busy = mutableStateOf(false); val pending = mutableStateOf<String?>(null)
        val player = ExoPlayer.Builder(app).build()
        var saved: Take? = null
        // Passes store.takes.single() each time, so every export starts from the current take,
        // including one a previous export replaced.
        fun export() = videoEditorRender(store, player, exporter, take, MediaLibrary(app), busy, project, mutableStateOf(0), pending, app, store.takes.single(), { saved = it })
        export()
        val first = store.takes.single()
        assertEquals(first, saved)
        // The render goes to a new file name, and the original is kept as sourceFileName.
        assertNotEquals("take.mp4", first.fileName)
        assertEquals("take.mp4" to 5_000L, first.sourceFileName to first.durationMs)
        assertEquals("edit 5000", store.takeFile(first).readText())
        assertEquals(project.value, EditProject.read(app, take))
        assertFalse(busy.value); assertEquals(null, pending.value)
        // The next export renders the source again and drops the previous export.
        Thread.sleep(5)
        export()
        // Both renders read take.mp4, the source, and never the first export.
        assertEquals(listOf("take.mp4", "take.mp4"), rendered.map { it.name })
        // Waits until the previous export's file is gone, and the source must still exist after
        // that.
        awaitMain { !store.takeFile(first).exists() }
        assertTrue(store.sourceFile(first).exists())
        // A failed export keeps the take and shows why.
        val kept = store.takes.single(); failure = "Kein Encoder"
        export()
        assertEquals(kept, store.takes.single())
        assertEquals("Kein Encoder", store.error)
        player.release()
    }

    @Test
    fun previewPlaysOnIntoTheNextClipAtTheEndOfOne() {
        val store = readyStore()
        // The preview's player: a real one, its position set here (the host decodes no video).
        val real = ExoPlayer.Builder(app).build(); var at = 0L; val seeks = mutableListOf<Long>(); var listener: Player.Listener? = null
        // A dynamic proxy over the ExoPlayer interface answers position and seeks itself, records
        // the listener the workspace adds, and forwards every other call to the real player.
        val player = Proxy.newProxyInstance(ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java)) { _, m, args ->
            when (m.name) {
                "getCurrentPosition" -> at
                "seekTo" -> { seeks += args!!.last() as Long; null }
                else -> { if (m.name == "addListener") listener = args!![0] as Player.Listener; m.invoke(real, *(args ?: emptyArray())) }
            }
        } as ExoPlayer
        // Three clips with gaps between them in the source: 0–2 000, 5 000–7 000 and 8 000–9 000.
        val project = mutableStateOf(EditProject(end = 10_000, clips = listOf(VideoClip(start = 0, end = 2_000), VideoClip(start = 5_000, end = 7_000), VideoClip(start = 8_000, end = 9_000))))
        val activeClip = mutableIntStateOf(0)
        compose.setContent { VideoEditorWorkspace(project, mutableStateOf(null), player, store, history, future, gesture, activeClip, mutableLongStateOf(0), mutableStateOf(null), mutableIntStateOf(0), mutableStateOf(false), MediaLibrary(app), mutableFloatStateOf(1f)).Content() }
        compose.waitForIdle()
        // Sets the position and fires a position discontinuity event on the UI thread to the
        // recorded listener.
        fun playTo(ms: Long) { at = ms; compose.runOnUiThread { listener!!.onEvents(player, Player.Events(FlagSet.Builder().add(Player.EVENT_POSITION_DISCONTINUITY).build())) } }
        // Reaching 2 000 ends clip 0 and seeks to 5 000. Reaching 5 000 causes no seek. Reaching 7
        // 000 ends clip 1 and seeks to 8 000, leaving clip 2 active.
        playTo(2_000); playTo(5_000); playTo(7_000)
        assertEquals(listOf(5_000L, 8_000L), seeks)
        assertEquals(2, activeClip.intValue)
        real.release()
    }
}
