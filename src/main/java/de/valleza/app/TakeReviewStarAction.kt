package de.valleza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Star button for a take; disabled while busy is true, so starring cannot happen during an export.
 */
@Composable
private fun RowScope.TakeReviewStarAction(store: StudioStore, take: Take, busy: MutableState<Boolean>) {
    IconButton(
        onClick = { store.star(take) },
        enabled = !busy.value,
    ) {
        TakeReviewStarActionIcon(take)
    }
}
