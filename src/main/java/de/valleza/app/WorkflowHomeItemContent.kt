/*
 * Lays out one full-width row with a muted hint text on the left and a button on the right that
 * sets the editing flag to false.
 */
package de.valleza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

internal class WorkflowHomeItemContent(
    private val editing: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text only the width left after the button is measured, so a
            // long hint wraps instead of pushing the button out of the row.
            Text(
                "Bereich gedrückt halten und verschieben",
                Modifier.weight(1f),
                color = Muted,
                fontSize = 12.sp
            )
            // Only clears the editing flag. It leaves the order of the sections as it is.
            TextButton(onClick = { editing.value = false }) { Text("Fertig") }
        }
    }
}
