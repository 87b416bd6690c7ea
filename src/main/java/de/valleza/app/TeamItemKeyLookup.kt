/*
 * Returns key of items[index]; an out-of-range index throws IndexOutOfBoundsException.
 */
package de.valleza.app

class TeamItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
