package de.valleza.app

import android.content.Context
import android.graphics.Color
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Stores the non-destructive edit decisions for a take.
data class EditProject(
    val start: Long = 0L, val end: Long = 0L, val originalVolume: Float = 1f,
    val musicId: String = "", val musicVolume: Float = .2f, val musicOffset: Long = 0L,
    val ratio: String = "Original", val crop: Boolean = false,
    val brightness: Float = 0f, val contrast: Float = 0f, val monochrome: Boolean = false,
    val layers: List<VideoLayer> = emptyList(),
    val outputHeight: Int = 0,
    val clips: List<VideoClip> = emptyList(),
    val audio: List<AudioClip> = emptyList(),
    val fps: Int = 60, val videoBitrate: Int = 18_000_000
) {
    // Estimated size of the export at the chosen video bitrate.
    val fileBytes get() = videoBitrate.toLong() * duration() / 8000L
    // Without clips, the trimmed source range acts as a single clip.
    fun videoClips() = clips.ifEmpty { listOf(VideoClip("video", start, end)) }
    // Total length of the edited timeline.
    fun duration(): Long = videoClips().sumOf { it.end - it.start }
    // Drops layers and audio that start past the timeline and cuts the rest at its end.
    fun bounded(): EditProject = copy(
        layers = layers.filter { it.start < duration() }.map { it.copy(end = it.end.coerceAtMost(duration())) }.filter { it.end > it.start },
        audio = audio.filter { it.start < duration() }.map { it.copy(end = it.end.coerceAtMost(duration())) }.filter { it.end > it.start }
    )
    // Maps a timeline position to the matching position in the source.
    fun sourceAt(time: Long): Long {
        // Holds the timeline position where the current clip begins, which is the summed length of
        // all clips before it.
        var offset = 0L
        // The timeline is the clips joined end to end in list order. `videoClips()` is never
        // empty, because it falls back to one clip spanning `start` to `end`.
        videoClips().forEach { c ->
            val length = c.end - c.start
            // Example with clips [1000,3000) and [5000,6000) and time 2500. The first clip has
            // length 2000, and 2500 is not below 2000, so offset becomes 2000. The second clip has
            // length 1000, and 2500 is below 3000, so the result is 5000+500=5500. A negative time
            // maps to the first clip's start.
            if (time < offset + length) return c.start + (time - offset).coerceAtLeast(0L)
            offset += length
        }
        // A time at or past `duration()` maps to one millisecond before the end of the last clip.
        // This keeps the result inside that clip's source range.
        return videoClips().last().end - 1L
    }
    // Maps a source position back to the timeline; 0 if no clip contains it.
    fun timelineAt(source: Long): Long {
        // As in `sourceAt`, this tracks the timeline start of the clip being checked.
        var offset = 0L
        // Ranges are half-open, so a clip's `end` belongs to the next clip or to none. When clips
        // overlap in the source, the first one in list order wins. Example with the clips above:
        // source 5500 gives 2000+5500-5000=2500.
        videoClips().forEach { c -> if (source in c.start until c.end) return offset + source - c.start; offset += c.end - c.start }
        // Sources in gaps between clips, or outside every clip, all map to the start of the
        // timeline.
        return 0L
    }

    /**
     * The keys written here must match those looked up in `read`, or the value comes back as its
     * default. An empty `clips` list is written as an empty array, so the single-clip fallback of
     * `videoClips()` is never stored.
     */
    fun json() = JSONObject()
        .put("clips", JSONArray().apply { clips.forEach { put(JSONObject().put("id", it.id).put("start", it.start).put("end", it.end).put("fadeIn", it.fadeIn).put("fadeOut", it.fadeOut).put("fadeColor", it.fadeColor).put("fadeStyle", it.fadeStyle).put("fadeOutColor", it.fadeOutColor).put("fadeOutStyle", it.fadeOutStyle)) } })
        .put("audio", JSONArray().apply { audio.forEach { put(JSONObject().put("id", it.id).put("assetId", it.assetId).put("start", it.start).put("end", it.end).put("offset", it.offset).put("volume", it.volume).put("fadeIn", it.fadeIn).put("fadeOut", it.fadeOut)) } })
        .put("outputHeight", outputHeight).put("fps", fps).put("videoBitrate", videoBitrate)
        .put("start", start).put("end", end).put("originalVolume", originalVolume)
        .put("musicId", musicId).put("musicVolume", musicVolume).put("musicOffset", musicOffset)
        .put("ratio", ratio).put("crop", crop)
        .put("brightness", brightness).put("contrast", contrast).put("monochrome", monochrome)
        .put("layers", JSONArray().apply {
            // Each layer is written with every field. This lets `read` restore it fully, instead
            // of relying on its defaults.
            layers.forEach { put(JSONObject().put("id", it.id).put("assetId", it.assetId)
                .put("text", it.text).put("x", it.x)
                .put("y", it.y).put("width", it.width).put("alpha", it.alpha)
                .put("start", it.start).put("end", it.end).put("rotation", it.rotation)
                .put("fadeIn", it.fadeIn).put("fadeOut", it.fadeOut).put("color", it.color)
                .put("font", it.font).put("shadow", it.shadow).put("outlineColor", it.outlineColor)
                .put("outlineWidth", it.outlineWidth).put("fontScale", it.fontScale)
                .put("animation", it.animation)) }
        })

    /**
     * Writes the project to the same per-take file name that `read` opens, so the two must stay in
     * step.
     */
    fun save(context: Context, take: Take) {
        val file = AtomicFile(File(context.filesDir, "edit-${take.id}.json"))
        // `AtomicFile` keeps the previous file until `finishWrite` commits the new content.
        val output = file.startWrite()
        // On a failed write, `failWrite` discards the partial output so the earlier project stays
        // readable. The error is then rethrown to the caller.
        try { output.write(json().toString().toByteArray()); file.finishWrite(output) } catch (error: Exception) { file.failWrite(output); throw error }
    }

    companion object {
        // A missing or unreadable project falls back to the full length of the take.
        fun read(context: Context, take: Take) = runCatching {
            val file = AtomicFile(File(context.filesDir, "edit-${take.id}.json"))
            // A missing file or malformed JSON throws here. `runCatching` turns that into the
            // default project.
            val json = JSONObject(file.openRead().bufferedReader().use { it.readText() })
            // A project without layers reads as having none.
            val arr = json.optJSONArray("layers") ?: JSONArray()
            // Arguments are positional, so their order must match the constructor. For clips,
            // `id`, `start` and `end` are required. The fade-out colour and style fall back to the
            // fade-in ones when absent. For audio, `id`, `assetId`, `start` and `end` are
            // required, and volume defaults to .2.
            EditProject(
                json.optLong("start"),
                json.optLong("end", take.durationMs),
                json.optDouble("originalVolume", 1.0).toFloat(),
                json.optString("musicId"),
                json.optDouble("musicVolume", .2).toFloat(),
                json.optLong("musicOffset"),
                json.optString("ratio", "Original"),
                json.optBoolean("crop"),
                json.optDouble("brightness").toFloat(),
                json.optDouble("contrast").toFloat(),
                json.optBoolean("monochrome"),
                (0 until arr.length()).map {
                    // `getJSONObject` and `getString("id")` throw on a bad entry. A single bad
                    // layer therefore discards the whole stored project in favour of the default.
                    val item = arr.getJSONObject(it)
                    // A layer without a stored `end` runs to the take's full duration. `bounded()`
                    // can later cut it to the edited timeline.
                    VideoLayer(
                        item.getString("id"),
                        item.optString("assetId"),
                        item.optString("text"),
                        item.optDouble("x", .5).toFloat(),
                        item.optDouble("y", .8).toFloat(),
                        item.optDouble("width", .65).toFloat(),
                        item.optDouble("alpha", 1.0).toFloat(),
                        item.optLong("start"),
                        item.optLong("end", take.durationMs),
                        item.optDouble("rotation", 0.0).toFloat(),
                        item.optLong("fadeIn"),
                        item.optLong("fadeOut"),
                        item.optInt("color", Color.WHITE),
                        item.optString("font", "sans-serif"),
                        item.optBoolean("shadow", true),
                        item.optInt("outlineColor", Color.BLACK),
                        item.optDouble("outlineWidth", 0.0).toFloat(),
                        item.optDouble("fontScale", 1.0).toFloat(),
                        item.optString("animation")
                    )
                },
                json.optInt("outputHeight", 0),
                json.optJSONArray("clips")?.let { arrayClips -> (0 until arrayClips.length()).map { arrayClips.getJSONObject(it).let { c -> VideoClip(c.getString("id"), c.getLong("start"), c.getLong("end"), c.optLong("fadeIn"), c.optLong("fadeOut"), c.optInt("fadeColor", Color.BLACK), c.optString("fadeStyle", "fade"), c.optInt("fadeOutColor", c.optInt("fadeColor", Color.BLACK)), c.optString("fadeOutStyle", c.optString("fadeStyle", "fade"))) } } } ?: emptyList(),
                json.optJSONArray("audio")?.let { values -> (0 until values.length()).map { values.getJSONObject(it).let { c -> AudioClip(c.getString("id"), c.getString("assetId"), c.getLong("start"), c.getLong("end"), c.optLong("offset"), c.optDouble("volume", .2).toFloat(), c.optLong("fadeIn"), c.optLong("fadeOut")) } } } ?: emptyList(),
                json.optInt("fps", 60),
                json.optInt("videoBitrate", 18_000_000)
            )
        }.getOrDefault(EditProject(end = take.durationMs))
    }
}
