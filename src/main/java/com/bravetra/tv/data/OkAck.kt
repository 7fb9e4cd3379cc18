/*
 * Acknowledgement holding an ok flag plus optional detail and message text, all nullable.
 */
package com.bravetra.tv.data

data class OkAck(
    val ok: Boolean?,
    val detail: String?,
    val message: String?,
)
