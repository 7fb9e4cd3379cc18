/*
 * Returns the staggered-grid span for an index by applying span to items[index], for example
 * FullLine to stretch one photo across every lane.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.bravetra.tv.data.GroupPhoto

private class GridItemSpan(
    private val span: (GroupPhoto) -> StaggeredGridItemSpan,
    private val items: List<GroupPhoto>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
