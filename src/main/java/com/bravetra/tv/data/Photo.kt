package com.bravetra.tv.data

import com.google.gson.annotations.SerializedName

/**
 * Every field except `id` is nullable.
 */
data class Photo(
    val id: Int,
    val filename: String?,
    val path: String?,
    @SerializedName("created_at") val createdAt: String?,
    val tags: String?,
    @SerializedName("album_name") val albumName: String?,
    val folder: String?,
    @SerializedName("type_file") val typeFile: String?,
    val star: Int?,
    val width: Int?,
    val height: Int?,
    val description: String?,
    @SerializedName("face_name") val faceName: String?,
    @SerializedName("face_qnt") val faceQnt: Int?,
    val latitude: Double?,
    val longitude: Double?,
    @SerializedName("has_thumbnail") val hasThumbnail: Boolean?,
    @SerializedName("face_bbox") val faceBbox: List<Int>?,
    val score: Double?,
)
