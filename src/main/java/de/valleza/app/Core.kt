package de.valleza.app

import java.util.UUID

// Stabile Upload-ID: ein UUID-förmiger Dateiname wird übernommen, sonst entsteht eine
// namensbasierte UUID aus Aufnahme-ID und Dateiname.
fun teamUploadId(take: Take): String =
    take.fileName.substringBeforeLast('.').takeIf {
        // Only lowercase hex and hyphens of length 36 count as a UUID name; otherwise the same
        // take always maps to the same name-based UUID.
        it.matches(Regex("""[a-f0-9-]{36}"""))
    }
        ?: UUID.nameUUIDFromBytes("${take.id}/${take.fileName}".toByteArray(Charsets.UTF_8)).toString()

// Prefixes the title with its zero-padded sequence number when one is set.
fun Script.numberedTitle(): String = if (sequence > 0) "%03d · %s".format(sequence, title) else title
