package com.bravetra.tv.data

import com.google.gson.annotations.SerializedName

/**
 * A face group parsed from JSON, with its id, optional name, face count and top photo. The photo's
 * width and height default to null when absent.
 */
data class FaceGroupItem(
    @SerializedName("group_id") val groupId: Int,
    val name: String?,
    @SerializedName("face_count") val faceCount: Int?,
    @SerializedName("top_photo_id") val topPhotoId: Int?,
    @SerializedName("top_photo_width") val topPhotoWidth: Int? = null,
    @SerializedName("top_photo_height") val topPhotoHeight: Int? = null
)
