/*
 * Hands the root's required scripts array to the store for decoding.
 */
package de.valleza.app

import org.json.JSONObject

internal suspend fun readScriptsFromRoot(
    store: StudioStore,
    root: JSONObject
): List<Script> = store.readScripts(root.getJSONArray("scripts"))
