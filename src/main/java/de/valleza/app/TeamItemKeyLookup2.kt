/*
 * Applies key to items[index]; an index outside items throws IndexOutOfBoundsException.
 */
package de.valleza.app

class TeamItemKeyLookup2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
