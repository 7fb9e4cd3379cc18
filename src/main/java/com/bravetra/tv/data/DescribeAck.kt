package com.bravetra.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Reply to a describe request: the photo id and its Russian and English descriptions, all
 * nullable.
 */
data class DescribeAck(
    val ok: Boolean?, val id: Int?,
    @SerializedName("description_ru") val descriptionRu: String?,
    @SerializedName("description_en") val descriptionEn: String?
)
