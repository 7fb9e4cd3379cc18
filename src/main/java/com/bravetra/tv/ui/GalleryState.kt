/*
 * Holds the gallery's sort, filter, search and focus settings as Compose state, so composables
 * that read them recompose on change.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class GalleryState {
    var sort by mutableStateOf("star")
    var typeFile by mutableStateOf<String?>(null)
    var album by mutableStateOf<String?>(null)
    var search by mutableStateOf("")
    /** Search term last committed. */
    var searchCommitted by mutableStateOf("")
    /** Incremented on each [resetFilters] call. */
    var searchTick by mutableStateOf(0)
    var semantic by mutableStateOf(false)
    var similarTo by mutableStateOf<Int?>(null)
    var focusIndex by mutableStateOf(0)
    var returning by mutableStateOf(false)

    /**
     * True once any filter differs from its default; semantic on its own does not count.
     */
    val hasActiveFilters: Boolean
        get() = sort != "star" || typeFile != null || album != null ||
            search.isNotEmpty() || searchCommitted.isNotEmpty() || similarTo != null

    /**
     * Restores the filter defaults and bumps searchTick; focusIndex and returning keep their
     * values.
     */
    fun resetFilters() {
        sort = "star"; typeFile = null; album = null
        search = ""; searchCommitted = ""; semantic = false; similarTo = null; searchTick++
    }
}
