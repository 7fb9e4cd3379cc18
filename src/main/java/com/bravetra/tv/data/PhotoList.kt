/*
 * One page of Photo items with the total, the page number and the per_page size, mapped through
 * Gson.
 */
package com.bravetra.tv.data

import com.google.gson.annotations.SerializedName

data class PhotoList(
    val items: List<Photo>,
    val total: Int,
    val page: Int,
    @SerializedName("per_page") val perPage: Int,
)
