/*
 * Gives every row a null content type; an out-of-range index still throws.
 */
package com.bravetra.tv.ui

class RowContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
