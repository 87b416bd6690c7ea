package de.valleza.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val brandPurple = Color(0xFF9849D7)

private fun studioNavigationLambda17(select: (Int) -> Unit, i: Int) {
    // Maps a position i in 0..3 to the value passed to select, e.g. i = 1 selects 3; any i outside
    // 0..3 throws IndexOutOfBoundsException.
    select(listOf(0, 3, 5, 2)[i])
}

@Composable
fun ProjectFolder(
    project: StudioProject,
    count: String,
    index: Int = 0,
    video: Boolean = false,
    click: () -> Unit
) {
    Column(Modifier.fillMaxWidth().clickable(onClick = click).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(contentAlignment = Alignment.Center) {
            // Folder tint cycles through three colors by index, so index 4 uses brandPurple; a
            // negative index gives a negative remainder and throws.
            Icon(Icons.Rounded.Folder, null, Modifier.size(74.dp), tint = listOf(Color(0xFF4FBCC7), brandPurple, Color(0xFFC65AB4))[index % 3])
            // Drawn inside the centered Box, so the camera badge sits over the middle of the
            // folder icon.
            if (video) Icon(Icons.Rounded.Videocam, null, Modifier.size(24.dp).padding(top = 5.dp), tint = Color.White)
        }
        // Long project names wrap to at most two lines.
        Text(project.name, fontSize = 13.sp, maxLines = 2)
        Text(count, color = Muted, fontSize = 11.sp)
    }
}
