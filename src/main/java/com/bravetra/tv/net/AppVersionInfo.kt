/*
 * Holds version name, code and build time; name and time may be null.
 */
package com.bravetra.tv.net

data class AppVersionInfo(
    val versionName: String?,
    val versionCode: Int,
    val builtAt: String?
)
