/*
 * Turns a JSON array of take rows into Take objects in array order, with one Take per row.
 */
package de.valleza.app

import org.json.JSONArray

internal suspend fun takesFromRows(rows: JSONArray): List<Take> =
    (0 until rows.length()).map { index ->
        val item = rows.getJSONObject(index)

        // Missing id, scriptId, title, fileName, durationMs or createdAt makes the get call throw.
        // Other fields default to an empty string, zero or false, except section, which defaults
        // to "Gesamtes Skript", and hasAudio, which defaults to true.
        Take(
            id = item.getString("id"),
            scriptId = item.getString("scriptId"),
            title = item.getString("title"),
            fileName = item.getString("fileName"),
            scriptSnapshot = item.optString("scriptSnapshot"),
            durationMs = item.getLong("durationMs"),
            createdAt = item.getLong("createdAt"),
            starred = item.optBoolean("starred"),
            section = item.optString("section", "Gesamtes Skript"),
            hasAudio = item.optBoolean("hasAudio", true),
            projectId = item.optString("projectId"),
            sourceFileName = item.optString("sourceFileName"),
            sourceDurationMs = item.optLong("sourceDurationMs"),
            renderPending = item.optBoolean("renderPending")
        )
    }
