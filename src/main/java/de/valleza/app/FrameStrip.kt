/*
 * Draws up to three bitmaps side by side in a row, each taking an equal share of the width and the
 * full height, cropped to fill its slot.
 */
package de.valleza.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

@Composable
fun RowScope.FrameStrip(frames: MutableState<List<Bitmap>>) {
    // Only the first three frames are shown; fewer frames split the width equally since each has
    // weight 1, and an empty list draws nothing. Reading the state here recomposes the strip when
    // the list is replaced.
    frames.value.take(3).forEach { frame ->
        Image(
            bitmap = frame.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentScale = ContentScale.Crop,
        )
    }
}
