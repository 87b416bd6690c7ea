/*
 * Draws a star toggle in a row on a take's review screen: a tap passes the take to the store's
 * star call, and the button stays disabled while the shared busy flag is set.
 */
package de.valleza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.TakeReviewStarAction(store: StudioStore, take: Take, busy: MutableState<Boolean>) {
    // Reading busy.value during composition makes the button recompose and enable again once the
    // flag clears.
    IconButton(
        onClick = { store.star(take) },
        enabled = !busy.value,
    ) {
        TakeReviewStarActionIcon(take)
    }
}

/** A filled lime star for a starred take, an outlined one otherwise. */
@Composable
fun TakeReviewStarActionIcon(take: Take) =
    Icon(if (take.starred) Icons.Rounded.Star else Icons.Rounded.StarBorder, if (take.starred) "Stern entfernen" else "Mit Stern markieren", tint = if (take.starred) Lime else Muted)
