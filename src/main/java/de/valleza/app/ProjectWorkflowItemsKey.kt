/*
 * Looks up the item at an index and returns its key.
 */
package de.valleza.app

internal class ProjectWorkflowItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
