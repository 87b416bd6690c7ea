/*
 * Callback that stores the given map entry's key in creator; the entry's list goes unread.
 */
package de.valleza.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CreatorSelectAction(
    private val entry: Map.Entry<String, List<JSONObject>>,
    private val creator: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        creator.value = entry.key
    }
}
