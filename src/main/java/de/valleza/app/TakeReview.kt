package de.valleza.app

import android.net.Uri
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays a take and leads on from it: star, record again, cut, publish, send to the team, save to
 * the gallery, share, export a cover frame. Navigation is blocked while a file is being prepared.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TakeReview(take: Take, store: StudioStore, back: () -> Unit, recordAgain: () -> Unit, edit: () -> Unit, publish: () -> Unit, uploadTeam: () -> Unit, openProjects: () -> Unit, openProfile: () -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The file is looked up on every composition, and the player below is rebuilt only when it
    // changes.
    val file = store.takeFile(take)
    val busy = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<File?>(null) }
    val exporter = remember { VideoExporter(context) }
    // The player is prepared at once but does not start until the video is tapped.
    val player = remember(file) { ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(Uri.fromFile(file))); prepare() } }
    // Keyed on player, so a new file disposes the old player's effect and starts a new one.
    DisposableEffect(player) { TakeReviewPlayerDisposable(player, exporter, busy, pending) }
    // Playback pauses when the app goes to the background.
    DisposableEffect(owner, player) {
        // Only ON_PAUSE is handled, so playback does not resume on return.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) player.pause() }
        owner.lifecycle.addObserver(observer)
        TakeReviewLifecycleDisposable(owner, observer)
    }
    // Back is ignored while busy, not queued.
    BackHandler { if (!busy.value) back() }

    // Errors are reported through the store; busy and the pending file are always cleared.
    fun work(block: suspend () -> Unit) {
        // busy is set before the block runs, so every action button stays disabled for its whole
        // run.
        scope.launch {
            busy.value = true
            // An exception without a message falls back to a generic text.
            try { block() } catch (e: Exception) { store.error = e.localizedMessage ?: "Aktion fehlgeschlagen" } finally { busy.value = false; pending.value = null }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(take.title, maxLines = 1) },
                navigationIcon = { IconButton({ if (!busy.value) back() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } },
                actions = { TakeReviewStarAction(store, take, busy) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Ink)
            )
        },
        // StudioApp hands openProjects as the home tab (0) and openProfile as the projects tab (3): home and folder icon.
        bottomBar = { TakeNavigation(!busy.value, openProjects, openProfile) },
        containerColor = Ink
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A tap on the video plays or pauses it.
            AndroidView({ TextureView(it).also(player::setVideoTextureView) }, Modifier.fillMaxWidth().height(420.dp).clip(RoundedCornerShape(24.dp)).clickable { if (player.isPlaying) player.pause() else player.play() })
            // For example, 65000 ms shows as "1:05".
            Text("${take.section} · ${ScriptTools.duration(take.durationMs)}", color = Muted)
            CueButton(publish, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Veröffentlichen") }
            CueButton(uploadTeam, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("An Team senden") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(recordAgain, enabled = !busy.value) { Text("Neu aufnehmen") }
                TextButton(edit, enabled = !busy.value) { Text("Schneiden") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The confirmation also goes through store.error, and is set only after saving
                // returns without throwing.
                TextButton({ work { saveTakeToGallery(context, file, take.title); store.error = "Video in der Galerie gespeichert (Filme/Cue Studio)." } }, enabled = !busy.value) { Text("In Galerie speichern") }
                TextButton({ work { shareFile(context, file, "video/mp4", take.title) } }, enabled = !busy.value) { Text("Teilen") }
            }
            // The frame under the playhead becomes a JPEG in the cache's exports folder, then is shared.
            TextButton({
                // The position is read at the tap, before the coroutine starts, so the cover is
                // the frame on screen then.
                val position = player.currentPosition
                work {
                    // pending holds the cover's path only while it is written. It is cleared
                    // before sharing, or by work's finally if writing fails.
                    pending.value = File(context.cacheDir, "exports/${take.id}-cover.jpg")
                    // Frame extraction and the JPEG write run on IO.
                    val cover = withContext(Dispatchers.IO) { takeReviewCover(context, take, file, position) }
                    pending.value = null
                    shareFile(context, cover, "image/jpeg", take.title)
                }
            }, enabled = !busy.value) { Text("Cover exportieren") }
        }
    }
    // The overlay shows for as long as any work block runs.
    if (busy.value) CueLoading("Datei wird vorbereitet")
}
