/*
 * Represents one manual publish draft and stores it as indented UTF-8 JSON through AtomicFile.
 * save writes json() in a single atomic write, and read parses the same keys back, using defaults
 * for any that are missing. Both sides must agree on key names, which differ from the property
 * names for the schedule note and the confirmation flag.
 */
package de.valleza.app

import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

data class PublishDraft(
    val channel: String = "Instagram",
    val caption: String = "",
    val account: String = "",
    val whenNote: String = "",
    val coverMs: Long = 0,
    val confirmed: Boolean = false
) {
    fun json(): JSONObject = JSONObject()
        .put("schemaVersion", 1)
        .put("channel", channel)
        .put("caption", caption)
        .put("account", account)
        .put("requestedScheduleNote", whenNote)
        .put("coverMs", coverMs)
        .put("manuallyConfirmedInMetricool", confirmed)
        .put("deliveryMode", "manual")

    fun save(file: File) {
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            stream.write(json().toString(2).toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            // Discards the partial write so the previous file stays intact, then rethrows so the
            // caller sees the failure.
            atomic.failWrite(stream)
            throw error
        }
    }

    companion object {
        fun read(file: File, caption: String = ""): PublishDraft {
            // With no saved draft (nor a backup left by an interrupted write), only the passed
            // caption is kept and every other field takes its default.
            if (!file.exists() && !File(file.path + ".bak").exists()) return PublishDraft(caption = caption)
            // openRead first restores a leftover backup, which is why a lone .bak file counts as a
            // saved draft.
            val root = JSONObject(AtomicFile(file).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() })
            return PublishDraft(
                channel = root.optString("channel", "Instagram"),
                caption = root.optString("caption"),
                account = root.optString("account"),
                whenNote = root.optString("requestedScheduleNote"),
                coverMs = root.optLong("coverMs"),
                confirmed = root.optBoolean("manuallyConfirmedInMetricool")
            )
        }
    }
}
