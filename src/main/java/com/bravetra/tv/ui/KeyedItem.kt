/*
 * Turns an item-based function into an index-based one by looking up the item first.
 */
package com.bravetra.tv.ui

private class KeyedItem(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
