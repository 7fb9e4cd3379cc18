/*
 * Gives the grid a key per index by applying key to items[index].
 */
package com.bravetra.tv.ui

import com.bravetra.tv.data.GroupPhoto

private class GridItemKey(
    private val key: (GroupPhoto) -> Any,
    private val items: List<GroupPhoto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
