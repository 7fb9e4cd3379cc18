/*
 * Holds one batch of GroupPhoto items, with a total that may be null.
 */
package com.bravetra.tv.data

data class GroupPhotoList(
    val items: List<GroupPhoto>,
    val total: Int? = null,
)
