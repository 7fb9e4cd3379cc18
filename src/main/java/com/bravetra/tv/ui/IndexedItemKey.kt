/*
 * Adapts a key function that takes an index and an item to the index-only form a lazy list asks
 * for.
 */
package com.bravetra.tv.ui

// Key lookup for indexed items: the key is computed from the index and the item at it.
private class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws here before key runs.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
