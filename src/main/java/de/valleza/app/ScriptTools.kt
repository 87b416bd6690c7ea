package de.valleza.app

import java.util.Locale

/** A part of a script that the prompter can show on its own: a "# " heading and the lines under it. */
data class Section(val title: String, val text: String)

object ScriptTools {
    /**
     * Splits a script on its "# " headings; each section keeps its heading line. Text before the
     * first heading is a section of its own, and a script without headings is one section.
     */
    fun sections(text: String): List<Section> {
        // Without headings, the whole trimmed text is one section. An empty text still yields that
        // single section, because this path skips the blank filter.
        if (text.lines().none { it.startsWith("# ") }) return listOf(Section("Gesamtes Skript", text.trim()))
        val parts = mutableListOf<Pair<String, MutableList<String>>>()
        // "#  Intro " gives the title "Intro". "#Intro", with no space, is an ordinary line.
        text.lines().forEach { line ->
            if (line.startsWith("# ")) parts += line.removePrefix("# ").trim() to mutableListOf(line)
            else if (parts.isEmpty()) parts += "Einstieg" to mutableListOf(line)
            else parts.last().second += line
        }
        // Heading sections keep their heading line, so they are never blank. Only a blank lead-in
        // before the first heading is dropped.
        return parts.map { (title, lines) -> Section(title, lines.joinToString("\n").trim()) }.filter { it.text.isNotBlank() }
    }

    /** Time label m:ss, or h:mm:ss from one hour on. */
    fun duration(ms: Long): String {
        // Negative values count as 0. For example, 3725000 ms is 3725 s, shown as "1:02:05".
        val seconds = ms.coerceAtLeast(0L) / 1000
        return if (seconds >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        else String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
    }

    /** A file name part from a title: letters, digits, '-' and '_' only. */
    fun safeName(title: String): String =
        title.trim().replace(Regex("[^\\p{L}\\p{N}_-]+"), "-").trim('-').take(60).ifEmpty { "video" }

    /** A trim is valid when it lies inside the source and is not empty. */
    fun validTrim(start: Long, end: Long, durationMs: Long) = start >= 0 && end > start && end <= durationMs
}
