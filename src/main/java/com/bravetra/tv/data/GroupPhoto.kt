/*
 * Describes one photo in a face group: its file, creation time, face count, thumbnail flag and
 * faces.
 */
package com.bravetra.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Width and height default to null when a constructor call leaves them out.
 */
data class GroupPhoto(
    val id: Int,
    val filename: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("face_qnt") val faceQnt: Int?,
    @SerializedName("has_thumbnail") val hasThumbnail: Boolean?,
    val faces: List<FaceItem>?,
    val width: Int? = null,
    val height: Int? = null
)
