/*
 * A content-type function that returns null for every index. The items[index] read still throws
 * for an index outside the list.
 */
package com.bravetra.tv.ui

class ItemTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read, but no content type is given.
        items[index]
        return null
    }
}
