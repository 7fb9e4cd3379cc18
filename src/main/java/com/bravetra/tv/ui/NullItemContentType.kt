/*
 * Gives a null content type for any grid item and ignores the item.
 */
package com.bravetra.tv.ui

// Content type for grid items when none is given: always null.
private object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
