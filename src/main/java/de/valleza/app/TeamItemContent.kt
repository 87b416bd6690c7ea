/*
 * Renders one row of a team media grid inside a lazy list, where the element at index holds that
 * row's JSON media entries and each entry gets an equal-weight column. Each column keeps an asset
 * cell and a note cell, which are handed to LoadAssetTask in a LaunchedEffect and to
 * BusyLoadAction on the button. A null asset shows a spinner, or a fallback text once a note
 * exists, and also shows the load button; a set asset swaps these for the preview and a gallery
 * mark.
 */
package de.valleza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Eine Zeile im Raster der Teammedien; jede Zelle lädt ihre Vorschau selbst. */
@Composable
internal fun LazyItemScope.TeamItemContent(
    items: List<*>,
    index: Int,
    library: MediaLibrary,
    coroutineScope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    // Unchecked cast, so a wrong element type only fails when the row or an entry inside it is
    // used.
    val row = items[index] as List<JSONObject>
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        row.forEach { item ->
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val itemKey = item.getString("id")
                // Keyed on the entry id, so a slot reused for another entry starts again with both
                // cells null.
                val assetCell = remember(itemKey) { mutableStateOf<StudioAsset?>(null) }
                val noteCell = remember(itemKey) { mutableStateOf<String?>(null) }
                LaunchedEffect(itemKey, LoadAssetTask(library, item, assetCell, noteCell))
                val current = assetCell.value
                if (current == null) {
                    Box(Modifier.fillMaxWidth().height(110.dp), contentAlignment = Alignment.Center) {
                        // A null note is read as still loading; a note without an asset means
                        // loading ended with no preview.
                        if (noteCell.value == null) {
                            CircularProgressIndicator(Modifier.size(24.dp))
                        } else {
                            Text("Vorschau nicht verfügbar", color = Muted)
                        }
                    }
                } else {
                    AssetPreview(library, current)
                }
                Text(item.getString("name"), maxLines = 2, style = MaterialTheme.typography.labelMedium)
                // optString yields an empty string for a missing key, so blank title and folder
                // "Intro" shows "Intro", and both blank shows "Projektmedien".
                Text(
                    item.optString("scriptTitle").ifBlank { item.optString("folder").ifBlank { "Projektmedien" } },
                    color = Muted,
                    style = MaterialTheme.typography.labelSmall,
                )
                if (current != null) {
                    Text("✓ In deiner Galerie", color = Lime, style = MaterialTheme.typography.labelSmall)
                } else {
                    noteCell.value?.let { note ->
                        Text(note, color = Coral, style = MaterialTheme.typography.labelSmall)
                    }
                    TextButton(onClick = BusyLoadAction(coroutineScope, busy, library, item, assetCell, noteCell)) {
                        Text("Original laden", maxLines = 1)
                    }
                }
            }
        }
        // With a single entry, the spacer takes the second weight so the cell keeps the width it
        // has in a two-entry row.
        if (row.size == 1) Spacer(Modifier.weight(1f))
    }
}
