/*
 * Draws a rounded floating bar with two icon buttons, home and folder, that pass clicks to the
 * caller's callbacks. One enabled flag turns both buttons on or off together, so the caller can
 * block all navigation at once. The bar sits above the system navigation bar through its insets
 * padding.
 */
package de.valleza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun TakeNavigation(enabled: Boolean, onHome: () -> Unit, onProjects: () -> Unit) {
    // Insets padding comes before the 12 dp margin, so the margin is added on top of the system
    // bar height.
    Surface(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(12.dp),
        shape = RoundedCornerShape(32.dp),
        color = Panel
    ) {
        // SpaceEvenly spreads the two buttons across the full width, with equal gaps before,
        // between and after them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            TextButton(
                onClick = onHome,
                enabled = enabled,
                content = { Icon(Icons.Default.Home, null, tint = Color.Black) }
            )
            TextButton(
                onClick = onProjects,
                enabled = enabled,
                content = {
                    Icon(
                        Icons.Default.Folder,
                        null,
                        tint = Color.Black
                    )
                }
            )
        }
    }
}
