/*
 * Maps a picked picture into the profile circle through one matrix, avatarMatrix, which serves
 * both the 240 dp live preview and the 512 px JPEG export, so the saved picture matches what was
 * shown. Pans, zooms and quarter turns pass the new placement through clampTurned before it is
 * stored. Saving renders off the main thread, hands the bytes to onSave, and closes the editor
 * only when that returns without throwing.
 */
package de.valleza.app

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Maps the picture into a square of the given side: centred, turned, mirrored, zoomed, then moved by x/y (in sides). */
fun avatarMatrix(p: AvatarPlacement, width: Int, height: Int, side: Float) = Matrix().apply {
    // At zoom 1 the shorter side fills the square: a 1000×2000 picture drawn into 512 gets scale
    // 0.512, so it becomes 512×1024.
    val scale = p.zoom / min(width, height) * side
    // The picture's centre goes to the origin first, so the turn and the scale pivot about it.
    postTranslate(-width / 2f, -height / 2f); postRotate(p.turns * 90f)
    // Mirroring is a negative scale applied after the turn, so it acts on the turned picture's
    // screen axes.
    postScale(if (p.flipX) -scale else scale, if (p.flipY) -scale else scale)
    // Offsets are fractions of the side: x = 0.1 in a 512 px square moves the picture 51.2 px
    // right, so one placement looks the same at any size.
    postTranslate(side / 2f + p.x * side, side / 2f + p.y * side)
}

/** Quarter turns swap the sides that clampAvatar has to keep in the circle. */
fun clampTurned(p: AvatarPlacement, bitmap: Bitmap) = if (p.turns % 2 == 0) clampAvatar(p, bitmap.width, bitmap.height) else clampAvatar(p, bitmap.height, bitmap.width)

/** The placed picture as a 512 px square JPEG, the form the profile picture is saved and uploaded in. */
fun renderAvatar(bitmap: Bitmap, p: AvatarPlacement): ByteArray {
    val out = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
    // Parts the picture leaves uncovered come out black, like the editor's circle.
    android.graphics.Canvas(out).apply { drawColor(android.graphics.Color.BLACK); drawBitmap(bitmap, avatarMatrix(p, bitmap.width, bitmap.height, 512f), Paint(Paint.FILTER_BITMAP_FLAG)) }
    // Quality 90; the bitmap is recycled once compressed, so only the bytes outlive the call.
    return ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 90, it); out.recycle() }.toByteArray()
}

/** Places a picked picture in the profile circle; onSave gets the JPEG and the placement, and the editor closes once it returns. */
@Composable
fun AvatarEditor(bitmap: Bitmap, initial: AvatarPlacement, close: () -> Unit, onSave: suspend (ByteArray, AvatarPlacement, Bitmap) -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on the bitmap, so a different picture starts again from the clamped initial placement.
    var placement by remember(bitmap) { mutableStateOf(clampTurned(initial, bitmap)) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Dismissing is ignored while a save runs.
    CueDialog({ if (!busy) close() }) {
        Text("Profilbild anpassen", style = MaterialTheme.typography.titleLarge)
        Canvas(Modifier.size(240.dp).align(Alignment.CenterHorizontally).clip(CircleShape).background(Color.Black).pointerInput(bitmap) {
            // Pixels divided by the square canvas size give side fractions: a 120 px drag on a 480
            // px canvas adds 0.25 to x. Pinch zoom multiplies the current zoom.
            detectTransformGestures { _, pan, zoom, _ -> placement = clampTurned(placement.copy(zoom = placement.zoom * zoom, x = placement.x + pan.x / size.width, y = placement.y + pan.y / size.height), bitmap) }
        }) { drawIntoCanvas { it.nativeCanvas.drawBitmap(bitmap, avatarMatrix(placement, bitmap.width, bitmap.height, size.minDimension), Paint(Paint.FILTER_BITMAP_FLAG)) } }
        Slider(placement.zoom, { placement = clampTurned(placement.copy(zoom = it), bitmap) }, valueRange = avatarFitZoom(bitmap.width, bitmap.height)..4f, enabled = !busy)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Turns cycle through 0..3 and are clamped again, because an odd turn swaps the sides
            // that must stay in the circle.
            TextButton({ placement = clampTurned(placement.copy(turns = (placement.turns + 1) % 4), bitmap) }, enabled = !busy) { Text("Drehen") }
            TextButton({ placement = placement.copy(flipX = !placement.flipX) }, enabled = !busy) { Text("Spiegeln") }
            TextButton({ placement = placement.copy(flipY = !placement.flipY) }, enabled = !busy) { Text("Kippen") }
        }
        if (error.isNotBlank()) Text(error, color = Coral)
        CueButton({
            scope.launch {
                busy = true; error = ""
                // The placement is read once, so the JPEG and the placement given to onSave stay
                // the same even if a pinch changes it, since the canvas stays live while busy.
                try { val p = placement; onSave(withContext(Dispatchers.Default) { renderAvatar(bitmap, p) }, p, bitmap); close() }
                catch (e: Exception) { error = e.message ?: "Profilbild konnte nicht gespeichert werden." } finally { busy = false }
            }
        }, Modifier.fillMaxWidth(), enabled = !busy) { Text(if (busy) "Wird gespeichert …" else "Speichern") }
        TextButton(close, enabled = !busy) { Text("Abbrechen") }
    }
}
