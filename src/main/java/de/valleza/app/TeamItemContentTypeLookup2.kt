/*
 * Applies contentType to items[index]; an index outside items throws IndexOutOfBoundsException.
 */
package de.valleza.app

class TeamItemContentTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
