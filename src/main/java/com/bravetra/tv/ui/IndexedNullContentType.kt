/*
 * Supplies a null content type for every index, so all items share one content type.
 */
package com.bravetra.tv.ui

// Content type for indexed items when none is given: always null, though the
// item at the index is still looked up.
private class IndexedNullContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The value read here is discarded, but an out-of-range index still throws.
        items[index]
        return null
    }
}
