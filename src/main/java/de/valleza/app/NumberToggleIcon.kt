/*
 * Draws a 20dp tag icon whose content description and tint follow session.numberEnabled, reading
 * the flag again on each recomposition.
 */
package de.valleza.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class NumberToggleIcon(
    private val session: CameraSession
) {
    @Composable
    operator fun invoke() {
        // When enabled, the icon uses the fixed opaque ARGB color. Otherwise it is white at half
        // alpha, so the off state looks dimmed.
        Icon(
            Icons.Rounded.Tag,
            if (session.numberEnabled) "Automatische Zahlen aktiv" else "Automatische Zahlen einschalten",
            Modifier.size(20.dp),
            if (session.numberEnabled) Color(0xFFACECF2) else Color.White.copy(alpha = 0.5f)
        )
    }
}
