/*
 * Lists, in a lazy list item, the takes whose scriptId equals s.id, passing onTake through to
 * RecordingList.
 */
package de.valleza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ProjectWorkflowScriptTakes(private val store: StudioStore, private val onTake: (Take) -> Unit, private val s: Script) {
    @Composable
    operator fun invoke(e: LazyItemScope) {
        e.run {
            // Takes that match no script never appear here; they are listed by
            // ProjectWorkflowOrphanTakes.
            RecordingList(store,
                    store.takes.filter { it.scriptId == s.id },
                    onTake
            )
        }
    }
}
