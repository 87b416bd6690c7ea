/*
 * Resolves who created a studio project and draws that creator's folder icon. creatorPalette turns
 * a folder colour key into a palette, either a preset from CreatorPalettes or one derived from a
 * "#rrggbb" value. creatorTextColor then picks the palette's light or dark shade to suit the theme
 * background. creatorForProject yields either a team member from CreatorDirectory or the local
 * user built from StudioStore. CreatorFolderIcon loads that identity's avatar from a local file,
 * the cache directory or the team server and draws it on the tinted folder, and CreatorColorPicker
 * lets the user choose a preset or custom colour.
 */
package de.valleza.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.CookieManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Circle
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Identifies a creator for folder display; avatarVersion names the download cache entry, and a
 * non-blank localAvatar is a file path that is used instead of downloading.
 */
data class CreatorIdentity(
    val id: String,
    val name: String,
    val folderColor: String = "turquoise",
    val avatarVersion: String = "",
    val localAvatar: String = ""
)

/**
 * Preset palettes in picker order; the first entry is the fallback for null or unknown keys.
 */
val CreatorPalettes = listOf(
    CreatorPalette("turquoise", "Türkis", Color(0xff4fbcc7), Color(0xff91dde4), Color(0xff176670)),
    CreatorPalette("violet", "Lila", Color(0xffa375d9), Color(0xffd2b2f2), Color(0xff7041a0)),
    CreatorPalette("pink", "Pink", Color(0xffcd6fa8), Color(0xfff0afd6), Color(0xff8f356b)),
    CreatorPalette("blue", "Blau", Color(0xff669fdb), Color(0xffa0cafa), Color(0xff295f98)),
    CreatorPalette("green", "Grün", Color(0xff64b785), Color(0xffa1e0b8), Color(0xff276b43)),
    CreatorPalette("amber", "Gold", Color(0xffc99a4d), Color(0xffebd099), Color(0xff785115))
)

/**
 * The regex must match the whole key, so "#4fbcc7" yields a custom palette, while "#4fc" or null
 * fall through to the preset lookup and, finding no match, return the first preset.
 */
fun creatorPalette(key: String?): CreatorPalette {
    // A "#rrggbb" key is a custom colour; light and dark shades are derived from it
    if (key != null && Regex("#[0-9a-fA-F]{6}").matches(key)) {
        val c = Color(android.graphics.Color.parseColor(key))
        // The light shade sits 52% and the dark shade 54% of the way from the custom colour toward
        // fixed targets; the key itself becomes the palette key, so it can still be compared
        // against the selection.
        return CreatorPalette(key, "Eigene Farbe", c, lerp(c, Color(0xfff5ffff), 0.52f), lerp(c, Color(0xff102c34), 0.54f))
    }
    return CreatorPalettes.firstOrNull { it.key == key } ?: CreatorPalettes.first()
}
/**
 * A background luminance below 0.3 counts as a dark theme, so text uses the palette's light shade
 * there and its dark shade otherwise.
 */
@Composable fun creatorTextColor(key: String?) = creatorPalette(key).let { if (MaterialTheme.colorScheme.background.luminance() < .3f) it.light else it.dark }
/**
 * Team projects (id prefixed "team-") that have no recorded owner or are owned by someone other
 * than the signed-in team user are looked up in CreatorDirectory; every other project is
 * attributed to the local user, whose avatar file path lets CreatorFolderIcon skip the network.
 */
fun creatorForProject(store: StudioStore, p: StudioProject) = if (p.id.startsWith("team-") && (p.ownerUserId.isBlank() || p.ownerUserId != store.teamUserId)) CreatorDirectory.find(p.ownerUserId)
else CreatorIdentity(store.teamUserId, store.creatorName, store.folderColor, store.avatarVersion, store.avatarFile.path)

@Composable
fun CreatorFolderIcon(creator: CreatorIdentity?, showAvatar: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // produceState restarts the load, cancelling the previous one, whenever the creator id, avatar
    // version, local path or showAvatar changes; the value stays null until a bitmap arrives.
    val avatar by produceState<Bitmap?>(null, creator?.id, creator?.avatarVersion, creator?.localAvatar, showAvatar) {
        value = withContext(Dispatchers.IO) {
            if (creator == null || !showAvatar) return@withContext null
            // A local avatar path wins over the server copy even when a version is set.
            if (creator.localAvatar.isNotBlank()) return@withContext BitmapFactory.decodeFile(creator.localAvatar)
            // Without both an id and a version there is no cache name or download target.
            if (creator.id.isBlank() || creator.avatarVersion.isBlank()) return@withContext null
            // Downloaded avatars are cached under a hash of user id and avatar version
            val digest = MessageDigest.getInstance("SHA-256").digest("${creator.id}:${creator.avatarVersion}".toByteArray()).joinToString("") { "%02x".format(it) }
            val file = File(context.cacheDir, "creator-$digest.jpg")
            // A cached file for the same id and version is reused; a new avatarVersion produces a
            // new hash, so an outdated image is not read.
            if (file.exists()) return@withContext BitmapFactory.decodeFile(file.path)
            try {
                // Sends the WebView cookies stored for TEAM_URL, or an empty string when there are
                // none.
                val connection = teamRequest("/api/team/avatar?userId=" + URLEncoder.encode(creator.id, "UTF-8"), CookieManager.getInstance().getCookie(TEAM_URL) ?: "")
                try {
                    if (connection.responseCode != 200) return@withContext null
                    // Reads the avatar, refusing anything above 1 MiB
                    val bytes = connection.inputStream.use { input ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // require throws once the total would pass 1,048,576 bytes, and the
                            // outer catch turns that into a null avatar.
                            require(out.size() + read <= 1_048_576)
                            out.write(buffer, 0, read)
                        }
                        out.toByteArray()
                    }
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // Only bytes that decode as an image are written to the cache, so a broken
                    // response is fetched again next time.
                    if (bitmap != null) file.writeBytes(bytes)
                    bitmap
                } finally {
                    // Runs on every path, including the early return for a non-200 status.
                    connection.disconnect()
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
        }
    }
    val palette = creatorPalette(creator?.folderColor)
    // With an avatar the box grows from 68 to 86 dp, so the 46 dp badge at the bottom end can
    // overlap the 78 dp folder.
    Box(modifier.size(if (showAvatar) 86.dp else 68.dp), contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.Folder, null, Modifier.size(if (showAvatar) 78.dp else 64.dp), tint = palette.fill)
        // The badge border uses the theme background colour, which sets the circle apart from the
        // folder beneath it.
        if (showAvatar) Box(Modifier.align(Alignment.BottomEnd).size(46.dp).clip(CircleShape).background(Panel).border(2.dp, MaterialTheme.colorScheme.background, CircleShape).padding(3.dp), contentAlignment = Alignment.Center) {
            // The !! is needed because avatar is a delegated property and cannot be smart-cast
            // after the null check.
            if (avatar != null) Image(avatar!!.asImageBitmap(), creator?.name?.let { "Profilbild von $it" } ?: "Creator-Profilbild", Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
            else Icon(Icons.Rounded.Person, "Creator-Profilbild", Modifier.size(30.dp), tint = palette.let { creatorTextColor(creator?.folderColor) })
        }
    }
}

/**
 * Selection is shown by comparing keys: the chosen preset gets a 2 dp ring and a check mark, while
 * a custom "#rrggbb" key matches no preset, so none is highlighted.
 */
@Composable fun CreatorColorPicker(selected: String, onSelect: (String) -> Unit) {
    Text("Deine Ordnerfarbe", style = MaterialTheme.typography.titleSmall)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        CreatorPalettes.forEach { palette ->
            IconButton({ onSelect(palette.key) }, Modifier.size(44.dp).border(if (selected == palette.key) 2.dp else 0.dp, if (selected == palette.key) MaterialTheme.colorScheme.onSurface else Color.Transparent, CircleShape)) {
                Box(Modifier.size(30.dp).background(palette.fill, CircleShape), contentAlignment = Alignment.Center) {
                    Icon(if (selected == palette.key) Icons.Rounded.Check else Icons.Rounded.Circle, palette.name, Modifier.size(20.dp), tint = if (selected == palette.key) Color(0xff14252b) else palette.fill)
                }
            }
        }
    }
    // Custom colours come from CustomColorWheel, which receives the same selection and callback.
    CustomColorWheel(selected, onSelect)
}
