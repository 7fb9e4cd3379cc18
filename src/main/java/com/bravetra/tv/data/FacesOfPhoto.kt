/*
 * Lists the faces found in one photo, along with the photo's optional pixel dimensions.
 */
package com.bravetra.tv.data

import com.google.gson.annotations.SerializedName

data class FacesOfPhoto(
    @SerializedName("photo_id") val photoId: Int,
    val width: Int?,
    val height: Int?,
    val items: List<FaceItem>
)
