/*
 * Holds one page of face group items with an optional total count.
 */
package com.bravetra.tv.data

data class FaceGroupList(
    val items: List<FaceGroupItem>,
    val total: Int? = null
)
