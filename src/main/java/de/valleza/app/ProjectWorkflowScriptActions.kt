/*
 * Shows a script's text in a lazy list item, with buttons to start the teleprompter and to edit
 * the text. Both buttons are gated on store.canEditScript(s), which is queried separately for each
 * use.
 */
package de.valleza.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ProjectWorkflowScriptActions(private val store: StudioStore, private val s: Script, private val onStart: (Script) -> Unit, private val onEdit: (Script) -> Unit) {
    @Composable
    operator fun invoke(e: LazyItemScope) {
        e.run {
            // A read-only hint appears above the text only when the store denies editing for this
            // script.
            if (!store.canEditScript(s)) Text("Nur ansehen · Bearbeitung kann die Verwaltung freigeben", color = Muted, fontSize = 12.sp)
            Text(s.text, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(14.dp))
            // Starting needs both edit rights and non-blank text. For example, a script holding
            // only spaces keeps the button disabled, even for a user who may edit it.
            CueButton(onClick = remember(onStart, s) { { onStart(s) } }, modifier = Modifier.fillMaxWidth(), enabled = store.canEditScript(s) && s.text.isNotBlank()) { Icon(Icons.Default.PlayArrow, null); Text("  Teleprompter starten") }
            // Editing needs only edit rights, so an editor can still open and fill a script whose
            // text is blank.
            TextButton(onClick = remember(onEdit, s) { { onEdit(s) } }, enabled = store.canEditScript(s)) { Icon(Icons.Default.Edit, null); Text("  Text bearbeiten") }
        }
    }
}
