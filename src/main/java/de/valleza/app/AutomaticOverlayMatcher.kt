/*
 * Finds emoji keywords and quantities with units, written as digits or German number words, in
 * German text and turns them into overlay matches. accept normalizes the text, collects keyword
 * and number candidates with their start offsets, then runs them in text order through per-segment
 * deduplication, a per-kind time throttle and a lifetime cap of 200. nextSegment starts a new key
 * space and clears per-segment memory, but the cap and throttle carry on across segments.
 */
package de.valleza.app

import java.util.Locale

class AutomaticOverlayMatcher(private val entries: List<AutoEntry>) {
    /**
     * Part of every match key, so the same offset in a new segment gives a new key.
     */
    private var segment = 0
    /**
     * Accepted matches over the object's lifetime, checked against 200; nextSegment never resets
     * it.
     */
    private var count = 0
    private val seen = linkedSetOf<String>()
    private val emitted = linkedMapOf<String, String>()
    private val last = linkedMapOf<String, Long>()

    fun nextSegment() { segment++; seen.clear(); emitted.clear() }

    fun accept(text: String, time: Long, emojis: Boolean, numbers: Boolean): List<AutoMatch> {
        if (count >= 200) return emptyList()
        val normalized = normalize(text)
        val found = mutableListOf<Pair<Int, AutoMatch>>()

        if (emojis) {
            // Start offsets already claimed: the first entry in list order, and within it the
            // longest keyword, takes each offset.
            val occupied = mutableSetOf<Int>()
            entries.forEach { entry ->
                entry.keywords.sortedByDescending { it.length }.forEach { keyword ->
                    val needle = Regex("(?<![\\p{L}\\d])${Regex.escape(normalize(keyword))}(?![\\p{L}\\d])")
                    needle.findAll(normalized).forEach { match ->
                        if (occupied.add(match.range.first)) found.add(
                            match.range.first to AutoMatch("emoji:$segment:${entry.id}:${match.range.first}", entry.emoji, entry.assetId)
                        )
                    }
                }
            }
        }
        if (numbers) numberPattern.findAll(normalized).forEach { match ->
            val number = number(match.groupValues[1]) ?: return@forEach
            val unit = when (match.groupValues[2].replace(" ", "")) {
                "w", "watt" -> "W"; "kw", "kilowatt" -> "kW"; "mw", "megawatt" -> "MW"
                "v", "volt" -> "V"; "a", "ampere" -> "A"; "kwh", "kilowattstunde", "kilowattstunden" -> "kWh"
                "euro", "euros", "€" -> "€"; "%", "prozent" -> "%"; else -> return@forEach
            }
            found.add(match.range.first to AutoMatch("number:$segment:${match.range.first}", "$number $unit", number = true))
        }

        val result = found.sortedBy { it.first }.mapNotNull { (_, candidate) ->
            // A number already shown under this key changed its value: pass the update through
            if (candidate.number && emitted.containsKey(candidate.key) && emitted[candidate.key] != candidate.text) {
                emitted[candidate.key] = candidate.text
                return@mapNotNull candidate
            }
            // The key is marked seen before the throttle check, so a throttled candidate is not
            // offered again in this segment.
            if (count >= 200 || !seen.add(candidate.key)) return@mapNotNull null
            val kind = if (candidate.number) "number" else "emoji"
            // Allows one match per kind within 1,800 time units; the -10,000 default lets the
            // first match of each kind through.
            if (time - (last[kind] ?: -10_000L) < 1_800) return@mapNotNull null
            last[kind] = time; count++; emitted[candidate.key] = candidate.text; candidate
        }
        return result
    }

    companion object {
        /**
         * Lowercases by German rules, turns hyphens between letters into spaces and collapses
         * whitespace: 'Kilowatt-Stunde' becomes 'kilowatt stunde'.
         */
        fun normalize(s: String) = s.lowercase(Locale.GERMAN)
            .replace(Regex("(?<=[\\p{L}])-(?=[\\p{L}])"), " ").replace(Regex("\\s+"), " ").trim()
        private val ones = mapOf("null" to 0, "ein" to 1, "eins" to 1, "eine" to 1, "zwei" to 2, "drei" to 3, "vier" to 4, "fünf" to 5, "sechs" to 6, "sieben" to 7, "acht" to 8, "neun" to 9, "zehn" to 10, "elf" to 11, "zwölf" to 12, "dreizehn" to 13, "vierzehn" to 14, "fünfzehn" to 15, "sechzehn" to 16, "siebzehn" to 17, "achtzehn" to 18, "neunzehn" to 19)
        private val tens = mapOf("zwanzig" to 20, "dreißig" to 30, "vierzig" to 40, "fünfzig" to 50, "sechzig" to 60, "siebzig" to 70, "achtzig" to 80, "neunzig" to 90)
        private fun integer(value: String): Int? { ones[value]?.let { return it }; tens[value]?.let { return it }
            // Splits at tausend, then hundert: 'zweihundertdreiundvierzig' gives 2 * 100 + 43 =
            // 243, and an empty prefix counts as 1.
            listOf("tausend" to 1000, "hundert" to 100).forEach { (marker, base) -> val index = value.indexOf(marker); if (index >= 0) { val first = value.substring(0, index); val rest = value.substring(index + marker.length); return base * (if (first.isEmpty()) 1 else integer(first) ?: return null) + if (rest.isEmpty()) 0 else integer(rest) ?: return null } }
            // Compounds like 'einundzwanzig' need a ones part from 1 to 9 before 'und', here 1 +
            // 20 = 21.
            tens.forEach { (word, total) -> if (value.endsWith("und$word")) return ones[value.removeSuffix("und$word")]?.takeIf { it in 1..9 }?.plus(total) }
            return null }
        fun number(s: String): String? { if (s.startsWith("minus ")) return number(s.removePrefix("minus "))?.let { "\u2212$it" }
            if (s.startsWith("-")) return number(s.removePrefix("-"))?.let { "\u2212$it" }
            // A dot stays as a thousands separator only when three digits follow the last one, so
            // '1.500' stays but '3.5' becomes '3,5'. Anything else is read as a number word.
            val parts = s.split(" komma "); val whole = parts[0].takeIf { it.matches(Regex("\\d{1,6}(?:[.,]\\d{1,3})*")) }?.let { if (it.contains(',') || !it.contains('.') || it.substringAfterLast('.').length == 3) it else it.replace('.', ',') } ?: integer(parts[0])?.toString() ?: return null
            if (parts.size == 1) return whole
            // Each token after komma must be a single digit, as a numeral or a word: 'drei komma
            // eins vier' gives '3,14'.
            val decimal = parts[1].split(' ').map { it.toIntOrNull() ?: ones[it] ?: return null }
            return if (decimal.all { it in 0..9 }) "$whole,${decimal.joinToString("")}" else null }
        /**
         * Takes a digit or one-word number, an optional komma part of up to two tokens, then a
         * unit after whitespace or attached to a digit as in '5kw'.
         */
        private val numberPattern = Regex("(?<![\\p{L}\\d])((?:minus |-)?(?:\\d{1,6}(?:[.,]\\d{1,3})*|[a-zäöüß]+)(?: komma (?:[a-zäöüß]+|\\d)(?: (?:[a-zäöüß]+|\\d))?)?)(?:\\s+|(?<=\\d)(?=[a-z€%]))(kilowattstunden|kilowattstunde|kilowatt|megawatt|watt|kwh|kw|mw|euro|euros|prozent|volt|ampere|€|%|w|v|a)(?![\\p{L}\\d])")
    }
}
