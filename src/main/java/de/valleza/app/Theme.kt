/*
 * Builds a light and a dark Material 3 color scheme, picks one from a mode string, and offers
 * small styled pieces (labels, cards, titles, slider and switch rows, empty hints). The Composable
 * color getters read MaterialTheme.colorScheme each time they are accessed, so the widgets take
 * this palette only when composed inside CueTheme and follow a light or dark switch without extra
 * state. Coral and Success are fixed values that stay the same in both modes.
 */
package de.valleza.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used as the error color in the dark scheme only; the light scheme sets its own error red.
 */
internal val Coral = Color(0xFFFF7973)
/** Done and available states (uploaded, saved, update ready). */
internal val Success = Color(0xFF4CC38A)
/**
 * Lime is the scheme's primary, which each scheme sets to the same value as secondary.
 */
@get:Composable internal val Lime get() = MaterialTheme.colorScheme.primary
@get:Composable internal val Ink get() = MaterialTheme.colorScheme.background
@get:Composable internal val Panel get() = MaterialTheme.colorScheme.surface
@get:Composable internal val Muted get() = MaterialTheme.colorScheme.onSurfaceVariant

@Composable
internal fun CueTheme(
    mode: String = "System",
    content: @Composable () -> Unit
) {
    // Matching is exact and case-sensitive: "Dunkel" forces dark, "System" follows the device, and
    // any other string (for example "dunkel") gives the light scheme.
    val dark = mode == "Dunkel" || (mode == "System" && isSystemInDarkTheme())
    // Roles not listed here keep the library's default values for that scheme.
    val scheme = if (dark) darkColorScheme(
        primary = Color(0xFFACECF2),
        onPrimary = Color(0xFF062F35),
        secondary = Color(0xFFACECF2),
        secondaryContainer = Color(0xFF29363D),
        onSecondaryContainer = Color(0xFFEAF5F7),
        background = Color(0xFF0C1215),
        onBackground = Color(0xFFF0F6F8),
        surface = Color(0xFF181F23),
        onSurface = Color(0xFFF0F6F8),
        surfaceVariant = Color(0xFF272E33),
        onSurfaceVariant = Color(0xFFADB9C0),
        error = Coral,
        outline = Color(0xFF46535B)
    ) else lightColorScheme(
        primary = Color(0xFF006A78),
        onPrimary = Color.White,
        secondary = Color(0xFF006A78),
        secondaryContainer = Color(0xFFDDECEF),
        onSecondaryContainer = Color(0xFF133940),
        background = Color(0xFFCCDFE2),
        onBackground = Color(0xFF172329),
        surface = Color(0xFFE5EFF0),
        onSurface = Color(0xFF172329),
        surfaceVariant = Color(0xFFD7E6E8),
        onSurfaceVariant = Color(0xFF51616B),
        error = Color(0xFFB3261E),
        outline = Color(0xFFB5C4CB)
    )
    // Content composed here sees the chosen scheme, which is what the Lime, Ink, Panel and Muted
    // getters resolve against.
    MaterialTheme(colorScheme = scheme, content = content)
}

/**
 * The text is uppercased before display, so callers can pass it in normal case.
 */
@Composable
internal fun Eyebrow(text: String) = Text(
    text.uppercase(), color = Lime, fontSize = 11.sp,
    fontWeight = FontWeight.Bold, letterSpacing = 2.sp
)

/**
 * The caller's modifier applies to the outer Surface, not the padded inner Column. The border is
 * white at 7% alpha in both modes.
 */
@Composable
internal fun PanelCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) = Surface(
    modifier, RoundedCornerShape(24.dp), Panel,
    border = BorderStroke(1.dp, Color.White.copy(.07f))
) { Column (Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() } }

@Composable
internal fun SectionTitle(title: String, subtitle: String? = null) = Column(Modifier, Arrangement.spacedBy(5.dp)) {
    Text(title, fontSize = 25.sp, fontWeight = FontWeight.SemiBold)
    // Only a null subtitle is omitted; an empty string still adds a Text and its 5dp spacing.
    subtitle?.let { Text(it, color = Muted, fontSize = 14.sp) }
}

@Composable
internal fun SettingSlider(title: String, value: Float, range: ClosedFloatingPointRange<Float>,
    label: String, onChange: (Float) -> Unit) = Column (Modifier, Arrangement.Top) {
    Row (Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Text(title, style = MaterialTheme.typography.bodyMedium)
        // The label is shown exactly as passed, so the caller formats the value text.
        Text(label, color = Lime, style = MaterialTheme.typography.bodyMedium)
    }
    // Only the shown position is clamped, not the stored value: 1.5 with range 0f..1f draws at
    // 1.0. Values sent to onChange stay inside the range.
    Slider(value.coerceIn(range), onChange, valueRange = range)
}

@Composable
internal fun SettingSwitch(title: String, subtitle: String, checked: Boolean,
    onChange: (Boolean) -> Unit) = Row (Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
    // weight(1f) gives the text all width the Switch leaves, which keeps the Switch at the end of
    // the row.
    Column (Modifier.weight(1f).padding(end = 8.dp), Arrangement.Top) {
        Text(title)
        Text(subtitle, color = Muted, fontSize = 12.sp)
    }
    // The Switch shows only the checked value passed in, so onChange must update that value or the
    // toggle won't move.
    Switch(checked, onChange)
}

/** The hint shown where a list has nothing to show yet. */
@Composable
internal fun EmptyState(text: String = "Hier ist noch nichts.") = Column(
    Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 24.dp),
    horizontalAlignment = Alignment.CenterHorizontally
) { Text(text, color = Muted, style = MaterialTheme.typography.bodyLarge) }
