/*
 * Lists the takes whose scriptId matches no script in the store, passing onTake through to
 * RecordingList.
 */
package de.valleza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ProjectWorkflowOrphanTakes(private val store: StudioStore, private val onTake: (Take) -> Unit) {
    @Composable
    operator fun invoke(e: LazyItemScope) {
        e.run {
            // Each take is checked against every script, so this does takes × scripts comparisons
            // on each recomposition.
            RecordingList(store,
                    store.takes.filter { store.scripts.none { s -> s.id == it.scriptId } },
                    onTake
            )
        }
    }
}
