/*
 * Renders a pair of filter chips in a lazy list item that switch one boolean state: "Neue" selects
 * false and "Alle" selects true. Both chips read the same allState, one negated, so exactly one
 * appears selected at any time.
 */
package de.valleza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProjectWorkflowFilterChips(private val allState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(e: LazyItemScope) {
        e.run {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The click lambdas are remembered with allState as the key, so they are rebuilt
                // only when a different state object is passed in.
                FilterChip(!allState.value,
                        remember(allState) { { allState.value = false } },
                        { Text("Neue") }
                )
                // Keeps an 8 dp gap between the two chips in the row.
                Spacer(Modifier.width(8.dp))
                FilterChip(allState.value,
                        remember(allState) { { allState.value = true } },
                        { Text("Alle") }
                )
            }
        }
    }
}
