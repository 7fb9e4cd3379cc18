/*
 * Adapts a per-item span function to index lookup, so index i maps to span(items[i]).
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

internal class FacesScreenItemSpan(
    private val span: (Any?) -> StaggeredGridItemSpan,
    private val items: List<Any?>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(i: Int) = span(items[i])
}
