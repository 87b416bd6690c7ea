package de.valleza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// List item showing the takes that belong to no project; opening it sets the orphan flag.
internal class ProjectWorkflowOrphanFolder(
    private val store: StudioStore,
    private val unassigned: List<Take>,
    private val orphanOpen: MutableState<Boolean>
) {
    /**
     * unassigned is shown exactly as given; this item does no filtering of its own.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The callback only sets the flag; it never clears it, so closing the orphan view is left
        // to whoever owns orphanOpen.
        RecordingFolder(store, unassigned, { orphanOpen.value = true })
    }
}
