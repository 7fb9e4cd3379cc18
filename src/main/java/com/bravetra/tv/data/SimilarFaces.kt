package com.bravetra.tv.data

import com.google.gson.annotations.SerializedName

/** 相似人脸检索结果 */
data class SimilarFaces(
    @SerializedName("ref_face_id") val refFaceId: Int,
    @SerializedName("ref_group_name") val refGroupName: String?,
    val threshold: Double?,
    val items: List<GroupPhoto>,
)
