/*
 * Adds the editor's top-bar actions to a row: a save button that stores the script and then leaves
 * the screen, and an overflow button that opens a dropdown menu. The overflow button, the
 * dropdown's dismissal and its expanded flag all go through the shared `menu` state. The editing
 * fields arrive as MutableState objects, so saving and the menu content work on the caller's live
 * values.
 */
package de.valleza.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

/**
 * The save click lambda is remembered and keyed on every value it captures, so it is rebuilt
 * whenever any of them changes.
 */
@Composable
internal fun RowScope.EditorScreenTopBarActions(
    projectValid: Boolean,
    store: StudioStore,
    title: MutableState<String>,
    text: MutableState<String>,
    swipeHook: MutableState<String>,
    caption: MutableState<String>,
    channel: MutableState<String>,
    projectId: MutableState<String>,
    script: Script,
    newProject: MutableState<Boolean>,
    newProjectId: String,
    projectName: MutableState<String>,
    onBack: () -> Unit,
    menu: MutableState<Boolean>,
    export: ManagedActivityResultLauncher<String, Uri?>,
    help: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>
) {
    // Saves the script, then leaves the editor
    IconButton(
        onClick = remember(projectValid, store, title, text, swipeHook, caption, channel, projectId, script, newProject, newProjectId, projectName, onBack) {
            {
                // Runs before onBack, so the data is stored before the editor closes; the button
                // is disabled unless projectValid is true.
                editorScreenSave(projectValid, store, newProjectId, script, title, text, swipeHook, caption, channel, projectId, newProject, projectName)
                onBack()
            }
        },
        enabled = projectValid,
        content = EditorSaveIcon
    )
    // Wrapping the button and menu in one Box anchors the dropdown at the overflow button.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = remember { { editorScreenSetMenu(menu, true) } },
            content = EditorMoreIcon
        )
        // Shows the menu while editorScreenMenuOpen reports the menu state as open; a dismiss
        // request sets that state back to false.
        DropdownMenu(
            expanded = editorScreenMenuOpen(menu),
            onDismissRequest = remember { { editorScreenSetMenu(menu, false) } },
            content = {
                EditorScreenMenuContent(export, title, store, text, swipeHook, caption, channel, projectId, script, menu, help, confirmDelete)
            }
        )
    }
}
