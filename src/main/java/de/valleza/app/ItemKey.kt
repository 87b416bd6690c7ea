/*
 * Looks up items[index] and hands index and item to key.
 */
package de.valleza.app

private class ItemKey(private val key: (Int, Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
