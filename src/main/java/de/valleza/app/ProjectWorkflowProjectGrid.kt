/*
 * Shows the projects ps as a folder grid in a lazy list item, passing along the current allState
 * flag.
 */
package de.valleza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ProjectWorkflowProjectGrid(private val ps: List<StudioProject>, private val store: StudioStore, private val projectIdState: MutableState<String?>, private val allState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(e: LazyItemScope) {
        e.run {
            // When a project is picked, its id is written into projectIdState; the lambda is
            // remembered per projectIdState, so it keeps its identity across recompositions.
            FolderGrid(ps,
                    store,
                    allState.value,
                    remember(projectIdState) { { p: StudioProject -> projectIdState.value = p.id } }
            )
        }
    }
}
