/*
 * A plain list of strings under "items", as the server answers for albums.
 */
package com.bravetra.tv.data

data class StringItems(val items: List<String>)
