/*
 * Scrolls the grid down by one tile and then waits briefly for the tile below to be composed so it
 * can be focused. The tile below is found with tileBelow and focused with focusTile; if it never
 * appears, nothing gets focus.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.gestures.animateScrollBy

import kotlinx.coroutines.delay

// Scrolls past the current tile, then polls until the tile below is composed and focuses it.
internal suspend fun scrollToTileAndFocus(
    gridState: androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState,
    cur: androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemInfo,
    vGapPx: Float,
    index: Int,
    tileFr: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, androidx.compose.ui.focus.FocusRequester>
) {
    // The distance is the tile's height plus the gap, for example 300 + 16 = 316 px, and any
    // failure of the scroll is swallowed.
    runCatching { gridState.animateScrollBy(cur.size.height.toFloat() + vGapPx) }
    var below: Int? = null
    // Polls at most 4 times with an 80 ms wait after each miss, so it gives up after about 320 ms.
    repeat(4) {
        if (below == null) {
            below = tileBelow(gridState, index)
            if (below == null) delay(80)
        }
    }
    below?.let { focusTile(gridState, vGapPx, tileFr, it) }
}
