package com.bravetra.tv.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Description statistics: a photo count, per-type counts, and ml_status values kept as raw Gson
 * JSON elements.
 */
data class DescriptionsStatus(
    @SerializedName("photo_count") val photoCount: Int?,
    val by_type: Map<String, Int>?,
    val ml_status: Map<String, JsonElement>?
)
