/*
 * Draws the contents of one timeline block for a video layer inside a Row. A layer with an asset
 * id shows tiles of that asset's thumbnail, filled in later once a bitmap has loaded. A text layer
 * shows its text on one small line.
 */
package de.valleza.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.LayerBlock(layer: VideoLayer, library: MediaLibrary) {
    // An empty asset id marks a text layer.
    if (layer.assetId.isNotEmpty()) {
        // If no asset in the library matches, the block stays empty.
        val asset = library.assets.firstOrNull { it.id == layer.assetId }
        if (asset != null) {
            // The state is keyed by asset id, so a different asset starts with no bitmap instead
            // of showing the previous one.
            val image = remember(asset.id) { mutableStateOf<Bitmap?>(null) }
            // loadFrameBitmap receives the state holder, and the effect restarts whenever the
            // asset id changes.
            LaunchedEffect(asset.id) {
                loadFrameBitmap(library, asset, image)
            }
            // Nothing is drawn until a bitmap has been stored.
            image.value?.let { value ->
                // Fill the block with four copies of the thumbnail
                repeat(4) {
                    // weight(1f) from RowScope gives each of the four images an equal share of the
                    // row's width.
                    Image(
                        bitmap = value.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    } else {
        Text(layer.text, fontSize = 11.sp, modifier = Modifier.padding(6.dp), maxLines = 1)
    }
}
