/*
 * Supplies the grid's content-type callback for each index.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.data.GroupPhoto

// Items carry no content type; the element is only looked up.
private class GridItemContentType(
    private val items: List<GroupPhoto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws IndexOutOfBoundsException here.
        items[index]
        return null
    }
}
