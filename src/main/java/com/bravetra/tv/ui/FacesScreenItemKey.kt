/*
 * Adapts a per-item key function to index lookup over the list.
 */
package com.bravetra.tv.ui

internal class FacesScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
