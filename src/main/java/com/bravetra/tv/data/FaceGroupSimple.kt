/*
 * Pairs a group id, read from the JSON key group_id, with an optional name.
 */
package com.bravetra.tv.data

import com.google.gson.annotations.SerializedName

data class FaceGroupSimple(
    @SerializedName("group_id") val groupId: Int,
    val name: String?
)
