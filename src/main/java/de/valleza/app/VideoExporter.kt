/*
 * Turns an edit project, or a list of files, into an H.264/AAC video file with Media3 Transformer
 * and reports the outcome through a callback. composition builds the edit: trimmed source clips
 * with per-clip effects in one video sequence, and one audio sequence per music clip that loops
 * its file and pads with gaps. render and export each build a Transformer, keep it in the
 * transformer field and start it. The listener clears that field. Success passes null to done,
 * while a failure during setup or export deletes the output file and passes an error message.
 * progress and cancel read or stop whichever export is currently held.
 */
package de.valleza.app

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.FrameDropEffect
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File

open class VideoExporter(private val context: Context) {
    /**
     * The export in flight, or null when none is running; render and export set it, and the
     * listener callbacks and cancel reset it.
     */
    private var transformer: Transformer? = null

    open fun render(
        file: File,
        output: File,
        project: EditProject,
        library: MediaLibrary,
        done: (String?) -> Unit,
    ) {
        // Any exception thrown while building, such as a failed require, a missing music file or a
        // missing duration, ends up in the catch below rather than in the listener.
        try {
            val composition = composition(file, project, library)
            val export = Transformer.Builder(context)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                // The bitrate picked in the editor's quality menu.
                .setEncoderFactory(DefaultEncoderFactory.Builder(context).setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder().setBitrate(project.videoBitrate).build()).build())
                .addListener(
                    object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, result: ExportResult) {
                            transformer = null
                            done(null)
                        }

                        override fun onError(
                            composition: Composition,
                            result: ExportResult,
                            exception: ExportException,
                        ) {
                            transformer = null
                            output.delete()
                            done(exception.localizedMessage ?: "Export fehlgeschlagen")
                        }
                    },
                )
                .build()
            // Stored before start so progress and cancel can reach the running export.
            transformer = export
            export.start(composition, output.absolutePath)
        } catch (e: Exception) {
            output.delete()
            done(e.localizedMessage ?: "Export fehlgeschlagen")
        }
    }

    /**
     * Reads the container's duration in milliseconds; the !! throws when the file reports none,
     * and the caller's catch turns that into an error message.
     */
    private fun durationOf(file: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        } finally {
            // Released in finally so the native retriever is freed even when reading fails.
            retriever.release()
        }
    }

    /**
     * The composition of an edit: the source's clips as one video sequence, each with the
     * project's effects, and every music clip as an audio sequence of its own.
     */
    fun composition(file: File, project: EditProject, library: MediaLibrary): Composition {
        val start = project.start
        val end = project.end
        // The trim range is checked against the real length of the source file, not a stored
        // value.
        val sourceDuration = durationOf(file)
        require(ScriptTools.validTrim(start, end, sourceDuration)) {
            "Ungültiger Schnittbereich."
        }
        var timelineStart = 0L
        val videoItems = project.videoClips().map { clip ->
            val item = MediaItem.Builder()
                .setUri(Uri.fromFile(file))
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(clip.start)
                        .setEndPositionMs(clip.end)
                        .build(),
                )
                .build()
            // offset is where this clip begins on the output timeline, i.e. the summed lengths of
            // the clips before it; for clips 0–3000 and 5000–7000 the second clip gets offset
            // 3000.
            val offset = timelineStart
            timelineStart += clip.end - clip.start
            // Each item is rendered as a one-clip project, so layer times are shifted into that
            // clip's own time base; with offset 3000 a layer at 4000–5000 becomes 1000–2000.
            val singleClipProject = project.copy(
                clips = listOf(clip),
                layers = project.layers.map {
                    it.copy(
                        start = it.start - offset,
                        end = it.end - offset,
                    )
                },
            )
            // At volume 0 the source audio is dropped entirely instead of being processed into
            // silence.
            EditedMediaItem.Builder(item)
                .setRemoveAudio(project.originalVolume == 0f)
                .setEffects(
                    Effects(
                        listOf(VolumeProcessor(project.originalVolume)),
                        // Frames above the chosen rate are dropped.
                        projectEffects(singleClipProject, library) + FrameDropEffect.createDefaultFrameDropEffect(project.fps.toFloat()),
                    ),
                )
                .build()
        }
        // The video sequence comes first; every music clip is appended as its own parallel
        // sequence.
        val sequences = mutableListOf(EditedMediaItemSequence.Builder(videoItems).build())
        // Falls back to a single clip from musicId covering the whole project only when no
        // explicit audio clips exist; silent clips and clips starting at or after the end are
        // discarded.
        val audioClips = project.audio
            .ifEmpty {
                if (project.musicId.isNotEmpty()) {
                    listOf(
                        AudioClip(
                            assetId = project.musicId,
                            end = project.duration(),
                            offset = project.musicOffset,
                            volume = project.musicVolume,
                        ),
                    )
                } else emptyList()
            }
            .filter { it.volume > 0f && it.start < project.duration() }
        audioClips.forEach { musicClip ->
            val musicFile = library.assets.firstOrNull { it.id == musicClip.assetId }
                ?.let(library::file)
                ?: error("Die Musikdatei fehlt.")
            val musicDuration = durationOf(musicFile)
            // A zero length would make the modulo below divide by zero and the loop never advance.
            require(musicDuration > 0)
            // An audio sequence may begin with a gap only when it says it carries audio.
            val sequence = EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_AUDIO))
            if (musicClip.start > 0) {
                // Clip times are in milliseconds and gaps take microseconds, hence the factor
                // 1000.
                sequence.addGap(musicClip.start * 1_000)
            }
            // The clip's end is capped at the project length, so music never runs past the video.
            val totalWanted =
                (musicClip.end.coerceAtMost(project.duration()) - musicClip.start).coerceAtLeast(0)
            var written = 0L
            // Loop the music file until the clip's length is filled
            while (written < totalWanted) {
                // at wraps around the music file; with a 10000 ms file, offset 7000 and 8000 ms
                // wanted, the first piece is 7000–10000 and the second is 0–5000.
                val at = (musicClip.offset + written) % musicDuration
                val length = minOf(musicDuration - at, totalWanted - written)
                val audio = MediaItem.Builder()
                    .setUri(Uri.fromFile(musicFile))
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(at)
                            .setEndPositionMs(at + length)
                            .build(),
                    )
                    .build()
                sequence.addItem(
                    EditedMediaItem.Builder(audio)
                        .setRemoveVideo(true)
                        .setEffects(
                            Effects(
                                listOf(
                                    FadeVolumeProcessor(
                                        musicClip.volume,
                                        totalWanted,
                                        musicClip.fadeIn,
                                        musicClip.fadeOut,
                                        written,
                                    ),
                                ),
                                emptyList(),
                            ),
                        )
                        .build(),
                )
                written += length
            }
            // A trailing gap pads the audio sequence so it spans the full project length.
            if (musicClip.end < project.duration()) {
                sequence.addGap((project.duration() - musicClip.end) * 1_000)
            }
            sequences.add(sequence.build())
        }
        return Composition.Builder(sequences).build()
    }

    /**
     * Joins the files in the given order into one sequence without edit effects or a bitrate
     * setting; a trim applies only when both bounds are given, and then the same range is cut from
     * every file.
     */
    fun export(
        files: List<File>,
        output: File,
        startMs: Long? = null,
        endMs: Long? = null,
        done: (String?) -> Unit,
    ) {
        try {
            // Fails early with a readable message when the list is empty or any file is missing.
            require(files.isNotEmpty() && files.all { it.exists() }) {
                "Eine Quelldatei fehlt."
            }
            val items = files.map { file ->
                val item = MediaItem.Builder()
                    .setUri(Uri.fromFile(file))
                if (startMs != null && endMs != null) {
                    item.setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(startMs)
                            .setEndPositionMs(endMs)
                            .build(),
                    )
                }
                EditedMediaItem.Builder(item.build()).build()
            }
            val export = Transformer.Builder(context)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(
                    object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, result: ExportResult) {
                            transformer = null
                            done(null)
                        }

                        override fun onError(
                            composition: Composition,
                            result: ExportResult,
                            exception: ExportException
                        ) {
                            transformer = null
                            output.delete()
                            done(exception.localizedMessage ?: "Export fehlgeschlagen")
                        }
                    },
                )
                .build()
            transformer = export
            export.start(
                Composition.Builder(
                    EditedMediaItemSequence.Builder(items).build(),
                ).build(),
                output.absolutePath,
            )
        } catch (e: Exception) {
            output.delete()
            done(e.localizedMessage ?: "Export fehlgeschlagen")
        }
    }

    @OptIn(UnstableApi::class)
    fun progress(): Int? {
        // getProgress fills this holder with a percentage from 0 to 100 when it returns
        // PROGRESS_STATE_AVAILABLE.
        val progress = ProgressHolder()
        val active = transformer
        // Yields null both when no export is running and when the transformer has no progress to
        // report yet.
        return if (active?.getProgress(progress) == Transformer.PROGRESS_STATE_AVAILABLE) {
            progress.progress
        } else null
    }

    /**
     * The output is deleted only when a file is passed, so a partial result can be kept by passing
     * null.
     */
    fun cancel(output: File?) {
        transformer?.cancel()
        transformer = null
        output?.delete()
    }
}
