/*
 * Renders the header row of one project in a lazy list, in three parts: a done button that shows
 * only while editing, the owner's name or an on-device label, and, when the store allows editing,
 * a button that saves a new script and opens it.
 */
package de.valleza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProjectWorkflowProjectHeader(
    private val project: StudioProject,
    private val store: StudioStore,
    private val onEdit: (Script) -> Unit,
    private val editing: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The button sets the shared editing flag that this line reads, so clicking it hides the
        // button on the next recomposition.
        if (editing.value)
            TextButton(
                onClick = { editing.value = false },
                content = { Text("Fertig") }
            )
        // A blank or whitespace-only person shows the on-device label instead.
        Text(
            text = if (project.person.isBlank()) "Auf diesem Gerät" else project.person,
            color = Muted
        )
        // Creates a new script inside this project and opens it for editing.
        if (store.canEditProject(project))
            TextButton(
                onClick = { val script = Script(
                    title = "Neues Video",
                    folder = project.name,
                    person = project.person,
                    projectId = project.id
                )
                    store.save(script)
                    onEdit(script) },
                content = { Text("+ Neues Skript") }
            )
    }
}
