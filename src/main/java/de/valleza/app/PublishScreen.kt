/*
 * Turns a recorded take into material for posting by hand in Metricool. A per-take draft holds the
 * channel, account, caption, date note, cover position and a "planned" flag, and it is saved to a
 * JSON file in app storage on every edit. publicationCover pulls a still frame from the video at a
 * chosen millisecond. writePublicationPackage streams the video, that frame as a JPEG, the
 * caption, the draft JSON and a German readme into one ZIP. PublishScreen loads the saved draft
 * first and only then shows the editing controls and decodes the cover preview; it runs long
 * exports on the IO dispatcher and ignores back navigation while they run.
 */
package de.valleza.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns the frame nearest the given position. A null frame is turned into an
 * IllegalStateException, so callers only have to handle exceptions. The retriever is released in
 * finally, whether decoding succeeds or throws.
 */
fun publicationCover(video: File, positionMs: Long): Bitmap {
    val reader = MediaMetadataRetriever()
    try {
        reader.setDataSource(video.absolutePath)
        // The retriever expects microseconds, so 2500 ms becomes 2,500,000. OPTION_CLOSEST picks
        // the frame nearest that time rather than the nearest key frame, so the result matches the
        // slider position.
        return reader.getFrameAtTime(positionMs * 1_000, MediaMetadataRetriever.OPTION_CLOSEST)
            ?: throw IllegalStateException("Kein Cover verfügbar")
    } finally {
        reader.release()
    }
}

/**
 * Writes five entries to one ZIP stream in a fixed order. The local entry helper wraps each writer
 * in putNextEntry and closeEntry, so every write lands in the entry that was just opened. use
 * closes the ZipOutputStream, which finishes the archive and closes out. If any step throws, the
 * exception propagates after the stream is closed.
 */
fun writePublicationPackage(out: OutputStream, video: File, cover: Bitmap, draft: PublishDraft, title: String) {
    fun entry(zip: ZipOutputStream, name: String, write: () -> Unit) {
        zip.putNextEntry(ZipEntry(name))
        write()
        zip.closeEntry()
    }

    ZipOutputStream(out).use { zip ->
        entry(zip, ScriptTools.safeName(title) + ".mp4") {
            // The video entry is named from ScriptTools.safeName of the title, and the file is
            // streamed rather than read into memory.
            FileInputStream(video).use { it.copyTo(zip) }
        }
        entry(zip, "cover.jpg") {
            // The bitmap is compressed straight into the open entry at JPEG quality 94. A false
            // return becomes an exception, so no package is written with an empty cover.
            if (!cover.compress(Bitmap.CompressFormat.JPEG, 94, zip)) {
                throw IllegalStateException("Cover konnte nicht gespeichert werden")
            }
        }
        // Kotlin's toByteArray defaults to UTF-8, so umlauts in the caption are kept.
        entry(zip, "beitrag.txt") { zip.write(draft.caption.toByteArray()) }
        entry(zip, "auftrag.json") {
            // The title is added to the object from draft.json(), and toString(2) pretty-prints it
            // with two-space indentation.
            zip.write(draft.json().put("title", title).toString(2).toByteArray())
        }
        // The readme repeats the draft values as they are and states that nothing was uploaded or
        // scheduled. The date is only a note.
        entry(zip, "BITTE-LESEN.txt") {
            zip.write(
                ("Cue Studio · Übergabe für Metricool\n" +
                    "Titel: $title\nKanal: ${draft.channel}\nMarke/Konto: ${draft.account}\n" +
                    "Gewünschter Termin (nur Notiz): ${draft.whenNote}\n\n" +
                    "1. Dieses ZIP entpacken. Metricool importiert dieses Paket nicht automatisch.\n" +
                    "2. https://app.metricool.com/ öffnen und die richtige Marke und Kanäle wählen.\n" +
                    "3. Die MP4-Datei hochladen, Text aus beitrag.txt einfügen.\n" +
                    "4. cover.jpg verwenden, soweit der gewählte Kanal eigene Cover unterstützt.\n" +
                    "5. Vorschau, Termin und Zeitzone in Metricool prüfen und dort planen.\n\n" +
                    "Es wurde durch den Export nichts hochgeladen, geplant oder veröffentlicht.\n" +
                    "Die enthaltene JSON-Datei dokumentiert den Auftrag für spätere Integrationen.\n").toByteArray()
            )
        }
    }
}

@Composable
fun PublishScreen(take: Take, store: StudioStore, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val video = store.takeFile(take)
    val script = store.scripts.firstOrNull { it.id == take.scriptId }
    // Takes linked to a script get the script's sequence number, padded to three digits, as a
    // prefix; for example, sequence 7 and take "Intro" give "007_Intro". Takes without a matching
    // script keep their plain title. This title names the ZIP, its MP4 entry and the shared video.
    val title = script?.let { "%03d_%s".format(it.sequence, take.title) } ?: take.title
    // There is one draft file per take id. Keying remember on take.id rebuilds the path and the
    // starting draft when a different take is shown.
    val draftFile = remember(take.id) { File(context.filesDir, "publish-${take.id}.json") }
    // This starting draft carries only the script's caption and is handed to PublishDraft.read
    // when the saved file is loaded.
    var draft by remember(take.id) { mutableStateOf(PublishDraft(caption = store.scripts.firstOrNull { it.id == take.scriptId }?.caption.orEmpty())) }
    // loaded gates both the editing controls and cover decoding, so neither works on the
    // placeholder draft.
    var loaded by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var cover by remember { mutableStateOf<Bitmap?>(null) }
    // This counter exists only to restart the cover effect. It is bumped after loading and when
    // the slider is released, not on every slider move.
    var coverVersion by remember { mutableLongStateOf(0) }

    // The file is written first and state is updated only on success. On a write error the field
    // keeps its old value and the error goes to the store. Each edit, including every typed
    // character, rewrites the file on the calling thread.
    fun save(value: PublishDraft) {
        try {
            value.save(draftFile)
            draft = value
        } catch (e: Exception) {
            store.error = "Entwurf nicht gespeichert: ${e.localizedMessage}"
        }
    }

    // The block runs off the main thread, as its frame decoding and file copies take long. Any
    // exception from it is reported through the store and busy is always cleared, so the screen
    // never stays locked.
    fun work(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            try {
                withContext(Dispatchers.IO) { block() }
            } catch (e: Exception) {
                store.error = "Übergabe fehlgeschlagen: ${e.localizedMessage}"
            } finally {
                busy = false
            }
        }
    }

    LaunchedEffect(take.id) {
        try {
            // The loaded draft replaces the placeholder as a whole, and the script caption is
            // passed in for PublishDraft.read to use. loaded and coverVersion are set only after
            // success, so a failed read leaves the controls hidden and no cover decoded.
            draft = withContext(Dispatchers.IO) { PublishDraft.read(draftFile, draft.caption) }
            loaded = true
            coverVersion++
        } catch (e: Exception) {
            store.error = "Veröffentlichungsentwurf konnte nicht geladen werden: ${e.localizedMessage}"
        }
    }

    // A change to either key restarts the effect and cancels any decode still running. Before
    // loading finishes it does nothing. It reads draft.coverMs when it starts, so the preview
    // shows the saved position.
    LaunchedEffect(coverVersion, loaded) {
        if (loaded) {
            try {
                cover = withContext(Dispatchers.IO) { publicationCover(video, draft.coverMs) }
            } catch (e: Exception) {
                store.error = e.localizedMessage
            }
        }
    }

    // Back navigation is ignored while files are being prepared
    BackHandler { if (!busy) onBack() }

    val packageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri != null) work {
            // The frame is decoded again instead of reusing the preview bitmap, so the package
            // always uses the current draft.coverMs, even while the preview is still null or out
            // of date.
            val coverImage = publicationCover(video, draft.coverMs)
            context.contentResolver.openOutputStream(uri)?.use { output ->
                writePublicationPackage(output, video, coverImage, draft, title)
            }
            message = "Paket gespeichert."
        }
    }
    val videoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("video/mp4")
    ) { uri ->
        if (uri != null) work {
            // The raw video file is copied to the chosen location unchanged, without going through
            // the ZIP code.
            context.contentResolver.openOutputStream(uri)?.use { output ->
                video.inputStream().use { it.copyTo(output) }
            }
            message = "Video gespeichert."
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Veröffentlichen") },
                navigationIcon = {
                    IconButton({ if (!busy) onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Ink)
            )
        },
        containerColor = Ink
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            SectionTitle(take.title, "Video → Beitrag → Metricool")
            PanelCard {
                Text("Kanal: ${draft.channel}")
            }
            if (loaded) {
                Text("1 · Beitrag vorbereiten", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Channels are fixed strings. A chip counts as selected when its string equals
                    // draft.channel, so a stored channel missing from these lists shows no
                    // selected chip. Tapping a chip saves at once.
                    listOf("Instagram", "TikTok").forEach { channel ->
                        FilterChip(draft.channel == channel, { save(draft.copy(channel = channel)) }, { Text(channel) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("Facebook", "YouTube").forEach { channel ->
                        FilterChip(draft.channel == channel, { save(draft.copy(channel = channel)) }, { Text(channel) })
                    }
                }
                OutlinedTextField(draft.account, { save(draft.copy(account = it)) }, Modifier.fillMaxWidth(), label = { Text("Marke/Konto") }, shape = RoundedCornerShape(28.dp))
                // The count is String.length, which counts UTF-16 units, so some emoji count as
                // two characters.
                OutlinedTextField(draft.caption, { save(draft.copy(caption = it)) }, Modifier.fillMaxWidth(), label = { Text("Beitragstext") }, supportingText = { Text("${draft.caption.length} Zeichen") }, minLines = 4, shape = RoundedCornerShape(28.dp))
                OutlinedTextField(draft.whenNote, { save(draft.copy(whenNote = it)) }, Modifier.fillMaxWidth(), label = { Text("Gewünschter Termin (nur Notiz)") }, placeholder = { Text("z. B. Freitag, 18:00") }, shape = RoundedCornerShape(28.dp))

                Text("2 · Cover auswählen", style = MaterialTheme.typography.titleMedium)
                cover?.let { Image(it.asImageBitmap(), "Cover-Vorschau", Modifier.fillMaxWidth().height(220.dp)) }
                Text("Videobild bei ${ScriptTools.duration(draft.coverMs)}", color = Muted)
                // The range runs from 0 to durationMs − 100, with an upper end of at least 1. A
                // 30,000 ms take gives 0 to 29,900, and a take of 100 ms or less gives 0 to 1. The
                // value is clamped into the range so that an out-of-range saved position still
                // draws. Every move saves the draft, but the preview is decoded again only when
                // the slider is released.
                Slider(draft.coverMs.toFloat().coerceIn(0f, (take.durationMs - 100).coerceAtLeast(1).toFloat()), { save(draft.copy(coverMs = it.toLong())) }, valueRange = 0f..(take.durationMs - 100).coerceAtLeast(1).toFloat(), onValueChangeFinished = { coverVersion++ })
                Text("Eigene Cover werden nicht in jedem Kanal unterstützt.", color = Muted)

                Text("3 · Dateien übergeben", style = MaterialTheme.typography.titleMedium)
                // Of all the buttons, only this one is disabled through busy; the others pass no
                // enabled flag.
                CueButton({ packageLauncher.launch(ScriptTools.safeName(title) + "-Metricool.zip") }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Paket (ZIP) speichern") }
                Text("Enthält Video, Cover, Beitragstext und Übergabenotiz. Ideal für Google Drive oder die Weiterbearbeitung am PC. ZIP vor dem Hochladen entpacken.", color = Muted)
                CueButton({
                    // Copying to the clipboard is quick and runs directly on the main thread,
                    // outside work.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Beitrag", draft.caption))
                    message = "Beitragstext kopiert. In Metricool in das Textfeld einfügen."
                }, Modifier.fillMaxWidth()) { Text("Beitragstext kopieren") }
                CueButton({
                    try {
                        // shareFile gets the caption and the numbered file name. Any exception it
                        // throws is shown through the store rather than escaping the click
                        // handler.
                        shareFile(context, video, "video/mp4", draft.caption, ScriptTools.safeName(title) + ".mp4")
                    } catch (e: Exception) {
                        store.error = e.localizedMessage
                    }
                }, Modifier.fillMaxWidth()) { Text("Video teilen") }
                Text("Metricool im Teilen-Menü wählen, falls angeboten. Der Beitragstext wird nicht von jeder Ziel-App übernommen; nutze dann Kopieren.", color = Muted)
                // The suggested file name uses the plain take title, without the script number
                // prefix.
                TextButton({ videoLauncher.launch(ScriptTools.safeName(take.title) + ".mp4") }) { Text("Video speichern") }
                TextButton({
                    // A fresh frame is decoded at the current cover position inside work, so both
                    // the decode and the gallery write run on IO while busy is set.
                    work { saveCoverToGallery(context, publicationCover(video, draft.coverMs), take.title) }
                }) { Text("Cover in Galerie speichern") }

                Text("4 · In Metricool planen", style = MaterialTheme.typography.titleMedium)
                CueButton({
                    try {
                        // If no app can handle the https ACTION_VIEW intent, startActivity throws,
                        // and the catch reports that.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.metricool.com/")))
                    } catch (e: Exception) {
                        store.error = "Metricool konnte nicht geöffnet werden: ${e.localizedMessage}"
                    }
                }, Modifier.fillMaxWidth()) { Text("Metricool öffnen") }
                Text("Richtige Marke und Kanäle auswählen, Dateien hochladen, Text einfügen und Termin samt Zeitzone prüfen. Erst dort wird geplant oder veröffentlicht.", color = Muted)
                CueButton({
                    // Setting the mark takes a confirmation dialog, but clearing it is saved at
                    // once without asking.
                    if (draft.confirmed) save(draft.copy(confirmed = false)) else showConfirm = true
                }, Modifier.fillMaxWidth()) { Text(if (draft.confirmed) "Als geplant markiert" else "Als geplant markieren") }
            }
        }
    }

    // Dismissing the dialog, or tapping Abbrechen, only closes it; confirmed is saved only through
    // Bestätigen.
    if (showConfirm) AlertDialog(
        { showConfirm = false },
        { TextButton({ save(draft.copy(confirmed = true)); showConfirm = false }) { Text("Bestätigen") } },
        dismissButton = { TextButton({ showConfirm = false }) { Text("Abbrechen") } },
        title = { Text("In Metricool geplant?") },
        text = { Text("Nur bestätigen, wenn der Beitrag in Metricool geplant wurde.") }
    )
    // Shown while busy is set, which is the same flag that stops back navigation and disables the
    // package button.
    if (busy) CueLoading("Dateien werden vorbereitet")
    // message is set by the work blocks and the click handlers, and a new message replaces one not
    // yet dismissed. Closing the dialog clears it.
    message?.let {
        AlertDialog({ message = null }, { TextButton({ message = null }) { Text("OK") } }, title = { Text("Hinweis") }, text = { Text(it) })
    }
}
