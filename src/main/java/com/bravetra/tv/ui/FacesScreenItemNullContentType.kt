/*
 * Index lookup that checks the index against the list, then always returns null.
 */
package com.bravetra.tv.ui

// Тип содержимого элемента не задаётся.
internal class FacesScreenItemNullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
