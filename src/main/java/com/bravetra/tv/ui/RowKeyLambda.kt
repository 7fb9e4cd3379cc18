/*
 * Turns a row index into a key by passing the index together with its item.
 */
package com.bravetra.tv.ui

class RowKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key.invoke(index, items[index])
}
