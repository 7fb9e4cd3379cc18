/*
 * Describes one detected face with its group, display color, bounding box edges and similarity;
 * snake_case JSON keys map to fields through SerializedName.
 */
package com.bravetra.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so callers must handle any absent key.
 */
data class FaceItem(
    @SerializedName("face_id") val faceId: Int?,
    @SerializedName("group_id") val groupId: Int?,
    val name: String?,
    @SerializedName("color_hex") val colorHex: String?,
    val top: Int?,
    val right: Int?,
    val bottom: Int?,
    val left: Int?,
    val similarity: Double?,
    val id: Int?,
    @SerializedName("group_name") val groupName: String?
)
