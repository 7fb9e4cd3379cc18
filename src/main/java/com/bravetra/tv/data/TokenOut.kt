/*
 * Holds an access-token response; the JSON keys access_token and user_id map to camelCase
 * properties.
 */
package com.bravetra.tv.data

import com.google.gson.annotations.SerializedName

data class TokenOut(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("user_id") val userId: Int,
    val username: String,
)
