/*
 * Callback that stores the given map entry's key in project; the entry's list goes unread.
 */
package de.valleza.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ProjectSelectAction(
    private val entry: Map.Entry<String, List<JSONObject>>,
    private val project: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        project.value = entry.key
    }
}
