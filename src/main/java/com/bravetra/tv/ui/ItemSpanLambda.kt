/*
 * Turns a span function of index and item into an index-only function by reading items[index],
 * which throws for an index outside the list.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

class ItemSpanLambda(
    private val span: (Int, Any?) -> StaggeredGridItemSpan,
    private val items: List<Any?>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(index, items[index])
}
