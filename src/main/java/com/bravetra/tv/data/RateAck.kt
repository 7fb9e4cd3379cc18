/*
 * Holds a rating result parsed from JSON; Gson leaves any missing field null.
 */
package com.bravetra.tv.data

data class RateAck(val ok: Boolean?, val id: Int?, val star: Int?)
