/*
 * Turns a key function of index and item into an index-only function by reading items[index].
 */
package com.bravetra.tv.ui

class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
