/*
 * Parses photo_count into photoCount and keeps each ml_status value as raw, untyped JSON.
 */
package com.bravetra.tv.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class RecognitionStatus(
    @SerializedName("photo_count") val photoCount: Int?,
    val ml_status: Map<String, JsonElement>?,
)
