/*
 * Holds the face-group list, paging counters, scroll position and focused group; everything except
 * the counters is Compose state.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bravetra.tv.data.FaceGroupItem

class FacesState {
    var groups by mutableStateOf(emptyList<FaceGroupItem>())
    /**
     * Changing page or total triggers no recomposition, unlike the other fields.
     */
    var page = 0
    var total = Int.MAX_VALUE
    val hasMore get() = groups.size < total
    var scrollIndex by mutableStateOf(0)
    var focusGroupId by mutableStateOf<Int?>(null)
}
