/*
 * Lets the user browse and pick team and local media by turning the team index JSON and the asset
 * list into a flat list of folder nodes, then showing one level of them together with the matching
 * assets in a three-column grid. mediaFolders builds the nodes: indexed media folders, projects,
 * optionally the scripts under each project, then virtual folders for orphaned team assets and one
 * unassigned bucket. assetsInFolder decides which team assets belong to a node. MediaFolderBrowser
 * rebuilds both on every recomposition, keeps only the current folder id and an edit flag as
 * state, and reports picks and deletions through its callbacks.
 */
package de.valleza.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads every element as an object, so org.json throws JSONException if the array holds anything
 * else.
 */
private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)
private object QueueLayout { val FolderWidth = 68.dp; val FolderHeight = 68.dp; val AssetWidth = 96.dp; val AssetHeight = 96.dp }
private object QueueShapes { val Screen = RoundedCornerShape(12.dp) }

fun mediaFolders(library: MediaLibrary, includeScripts: Boolean): List<MediaFolderNode> {
    val root = library.teamIndex
    val result = mutableListOf<MediaFolderNode>()
    (root.optJSONArray("mediaFolders") ?: JSONArray()).objects().forEach {
        // Hidden folders are dropped here and in every later branch, so a hidden id never
        // reappears as a virtual folder either.
        val id = it.getString("id"); if (!library.hiddenFolder("media-folder", id))
        result.add(MediaFolderNode(id, it.getString("name"), "media-folder", detail = "Allgemein"))
    }
    (root.optJSONArray("projects") ?: JSONArray()).objects().forEach { project ->
        val projectId = project.getString("id")
        // A hidden project also hides all its scripts, because they are only collected inside this
        // branch.
        if (!library.hiddenFolder("project", projectId)) {
            result.add(MediaFolderNode(
                projectId,
                project.getString("name"),
                "project",
                detail = project.optString("person"),
                creatorId = project.optString("ownerUserId")
            ))
            // The whole scripts array is scanned once per visible project, and each script is
            // added directly after its project. Scripts whose projectId matches no visible project
            // are never listed.
            if (includeScripts) (root.optJSONArray("scripts") ?: JSONArray()).objects().filter {
                it.optString("projectId") == projectId && !library.hiddenFolder("script", it.getString("id"))
            }.forEach {
                // Positional arguments: the project id becomes the script node's parent, "Skript"
                // its detail and the project owner its creatorId.
                result.add(MediaFolderNode(it.getString("id"), it.getString("title"), "script", projectId, "Skript", project.optString("ownerUserId")))
            }
        }
    }
    // Add virtual folders for team assets whose project or media folder is missing from the index.
    library.assets.filter { it.id.startsWith("team-") }.forEach { asset ->
        if (asset.projectId.isNotBlank() && result.none { it.id == asset.projectId } && !library.hiddenFolder("project", asset.projectId)) {
            // The duplicate check above looks at ids of every kind already in the result,
            // including virtual folders added for earlier assets, so each missing project is added
            // once.
            result.add(MediaFolderNode(asset.projectId, asset.projectName.ifBlank { "Projekt" }, "project", detail = asset.creator))
        }
        if (asset.mediaFolderId.isNotBlank() && result.none { it.id == asset.mediaFolderId } && !library.hiddenFolder("media-folder", asset.mediaFolderId)) {
            // The title is the last " / " segment of the asset's folder path: "Team / Interviews"
            // gives "Interviews", a path without the separator is kept whole, and a blank one
            // gives "Allgemeine Medien".
            result.add(MediaFolderNode(
                asset.mediaFolderId,
                asset.folder.substringAfterLast(" / ").ifBlank { "Allgemeine Medien" },
                "media-folder"
            ))
        }
    }
    // One shared bucket for team assets that belong to neither a project nor a media folder;
    // assetsInFolder fills it through its else branch.
    if (library.assets.any { it.id.startsWith("team-") && it.projectId.isBlank() && it.mediaFolderId.isBlank() }) {
        result.add(MediaFolderNode("unassigned", "Weitere Teammedien", "unassigned"))
    }
    return result
}

/**
 * Only "team-" assets count. A project shows only assets that have no scriptId, because scripted
 * assets go to their script node. Any other kind, such as "unassigned", matches assets with
 * neither a project nor a media folder.
 */
fun assetsInFolder(assets: List<StudioAsset>, node: MediaFolderNode) = assets.filter {
    it.id.startsWith("team-") && when (node.kind) {
        "media-folder" -> it.mediaFolderId == node.id
        "project" -> it.projectId == node.id && it.scriptId.isBlank()
        "script" -> it.scriptId == node.id
        else -> it.projectId.isBlank() && it.mediaFolderId.isBlank()
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MediaFolderBrowser(
    library: MediaLibrary,
    source: Int,
    scriptId: String = "",
    type: String? = null,
    includeScripts: Boolean = false,
    query: String = "",
    modifier: Modifier = Modifier,
    onSelect: (StudioAsset) -> Unit,
    onDeleteAsset: ((StudioAsset) -> Unit)? = null,
    onDeleteFolder: ((MediaFolderNode) -> Unit)? = null
) {
    // Keyed on source, so switching the source tab resets navigation to the top level and leaves
    // edit mode.
    var currentId by remember(source) { mutableStateOf<String?>(null) }
    var editing by remember(source) { mutableStateOf(false) }
    val folders = mediaFolders(library, includeScripts)
    // Resolves to null when currentId is null or no longer in the rebuilt list, for example after
    // its folder is deleted; the browser then shows the top level again.
    val current = folders.firstOrNull { it.id == currentId }
    // Folders appear only for source 1. The grid shows the children of the current node, or at the
    // top level the nodes whose parent is the empty string.
    val visibleFolders = if (source == 1) folders.filter { it.parent == current?.id.orEmpty() } else emptyList()
    val assets = when (source) {
        // Source 0 lists local assets, meaning everything without the "team-", "capture-" or
        // "auto-" prefix.
        0 -> library.assets.filter { !it.id.startsWith("team-") && !it.id.startsWith("capture-") && !it.id.startsWith("auto-") }
        // Source 2 lists a script's team assets. The passed scriptId has its "team-" prefix
        // removed before it is compared with the asset's scriptId, and a blank scriptId yields
        // nothing.
        2 -> library.assets.filter { it.id.startsWith("team-") && scriptId.isNotBlank() && it.scriptId == scriptId.removePrefix("team-") }
        else -> current?.let { assetsInFolder(library.assets, it) }.orEmpty()
    }.filter { (type == null || it.mime.startsWith("$type/")) && it.name.contains(query, true) }

    // Active only inside a folder. It steps up to the parent, and a null or blank parent returns
    // to the top level, the same as the Zurück button.
    BackHandler(current != null) { currentId = current?.parent?.takeIf { it.isNotBlank() } }
    Column(modifier) {
        if (current != null) Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ currentId = current.parent?.takeIf { it.isNotBlank() } }) { Icon(Icons.Filled.ArrowBack, null); Text("Zurück") }
            Text(current.title, Modifier.weight(1f), fontSize = 13.sp, maxLines = 1)
        }
        if (editing) TextButton({ editing = false }) { Text("Fertig") }
        // Folder and asset tiles share one grid, so folder keys get a "folder-" prefix to keep
        // them apart from asset ids.
        LazyVerticalGrid(GridCells.Fixed(3), Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(visibleFolders, key = { "folder-${it.id}" }) { node ->
                Column(
                    Modifier.combinedClickable(onClick = { if (editing) onDeleteFolder?.invoke(node) else currentId = node.id }, onLongClick = { editing = true }),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // In edit mode a tap on the folder tile calls onDeleteFolder instead of
                    // opening it. The close badge itself has no click handler.
                    Box(Modifier.size(QueueLayout.FolderWidth, QueueLayout.FolderHeight)) {
                        CreatorFolderIcon(CreatorDirectory.find(node.creatorId), false)
                        // The negative y offset pushes the badge past the tile's top-right corner.
                        if (editing) Box(Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp).size(24.dp).background(Coral, QueueShapes.Screen), Alignment.Center) {
                            Icon(Icons.Filled.Close, null, tint = Color.White, modifier = Modifier.size(14.dp))
                        }
                    }
                    Text(node.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Tapping an asset always leaves edit mode before reporting the selection.
            items(assets, key = { it.id }) { asset ->
                Column(
                    Modifier.combinedClickable(onClick = { editing = false; onSelect(asset) }, onLongClick = { editing = true }),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        Modifier.size(QueueLayout.AssetWidth, QueueLayout.AssetHeight).clip(QueueShapes.Screen).border(1.dp, MaterialTheme.colorScheme.outline, QueueShapes.Screen).background(Color.Black),
                        Alignment.Center
                    ) {
                        when {
                            // The thumbnail is chosen by MIME prefix: image/ is loaded with Coil
                            // and cropped, video/ goes to TakeThumb, and anything else shows a
                            // generic file icon.
                            asset.mime.startsWith("image/") -> AsyncImage(library.file(asset), asset.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                            asset.mime.startsWith("video/") -> TakeThumb(library.file(asset), Modifier.fillMaxSize())
                            else -> Icon(Icons.Filled.InsertDriveFile, null, tint = Muted)
                        }
                        // Only this badge deletes an asset. It does nothing when onDeleteAsset is
                        // null.
                        if (editing) Box(
                            Modifier.align(Alignment.TopEnd).padding(5.dp).size(24.dp).background(Coral, RoundedCornerShape(7.dp)).clickable { onDeleteAsset?.invoke(asset) },
                            Alignment.Center
                        ) { Icon(Icons.Filled.Delete, null, tint = Color.White, modifier = Modifier.size(14.dp)) }
                    }
                    Text(asset.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Shown only when neither folders nor assets remain after filtering, and spans all
            // three columns. Its text depends on source.
            if (visibleFolders.isEmpty() && assets.isEmpty()) item(span = { GridItemSpan(3) }) {
                EmptyState(when (source) {
                    0 -> "Importieren"
                    2 -> "Noch keine Skriptmedien"
                    else -> "Leer"
                })
            }
        }
    }
}
