/*
 * Counts photos in total and split by whether they carry GPS data.
 */
package com.bravetra.tv.data

import com.google.gson.annotations.SerializedName

data class GpsStats(
    val total: Int?,
    @SerializedName("with_gps") val withGps: Int?,
    @SerializedName("without_gps") val withoutGps: Int?
)
