/*
 * Carries a health reply in which both status and service may be null.
 */
package com.bravetra.tv.data

data class Health(
    val status: String?,
    val service: String?,
)
