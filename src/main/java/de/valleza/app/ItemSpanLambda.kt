/*
 * Adapts a span function that needs the item into the index-only span lookup a lazy grid calls.
 */
package de.valleza.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanLambda(private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan, private val items: List<*>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The item is read fresh on each call, so an index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
