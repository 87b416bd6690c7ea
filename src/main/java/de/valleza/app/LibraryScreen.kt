package de.valleza.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The leading FF byte is the alpha channel, making the colour fully opaque.
 */
val BrandPurple = Color(0xFF9849D7)

// Compact, tappable brand row used in the header.
@Composable
fun StudioHeaderBrand(onHome: () -> Unit) {
    // clickable comes before padding, so the vertical padding is part of the tap target rather
    // than dead space around it.
    Row(
        modifier = Modifier.clickable(onClick = onHome).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The emblem has a null content description, so screen readers skip it and announce only
        // the name text beside it.
        Image(painterResource(R.drawable.cue_emblem), null, Modifier.size(32.dp))
        Spacer(Modifier.width(6.dp))
        // Negative letter spacing tightens the bold wordmark; the large brand row uses -1 sp at 34
        // sp for the same look.
        Text("Cue Studio", fontSize = 18.sp, fontWeight = FontWeight.Bold,
            letterSpacing = (-0.5).sp)
    }
}

// Large, horizontally centred brand row.
@Composable
fun StudioBrand() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The emblem is 72 dp here against 32 dp in the header.
        Image(painterResource(R.drawable.cue_emblem), null, Modifier.size(72.dp))
        Spacer(Modifier.width(12.dp))
        Text("Cue Studio", fontSize = 34.sp, fontWeight = FontWeight.Bold,
            letterSpacing = (-1).sp)
    }
}
