/*
 * Chooses the icon shown for a template from words in its title. A title containing "YouTube" gets
 * a red rounded badge with a white play arrow. Any other title gets one Lime-tinted icon, chosen
 * by the first keyword it contains. The matching is a case-sensitive substring search, so the
 * title text alone decides the icon.
 */
package de.valleza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun TemplateIcon(title: String) {
    // This is checked before the keyword list, so "YouTube · Erklärung" always takes the badge
    // branch.
    if (title.contains("YouTube")) {
        Box(
            Modifier
                .size(width = 44.dp, height = 32.dp)
                .background(Color(0xFFFF0033), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.PlayArrow, null, Modifier.size(26.dp), tint = Color.White)
        }
    } else {
        Icon(
            when {
                // The first true branch wins. "Leeres Skript" matches "Leer", and "Reel · Wissen
                // teilen" falls through to "Reel" and gets the movie icon.
                title.contains("Leer") -> Icons.Rounded.Edit
                title.contains("Reel") -> Icons.Rounded.Movie
                title.contains("Produkt") -> Icons.Rounded.Inventory2
                else -> Icons.Rounded.Lightbulb
            },
            null,
            Modifier.size(38.dp),
            tint = Lime,
        )
    }
}
