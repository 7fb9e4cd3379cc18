/*
 * Hands the grid state, vertical gap in pixels, per-index focus requester map and index t
 * unchanged to focusTile, adding no behaviour of its own.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

/**
 * Focuses the selected tile.
 */
private suspend fun focusSelectedTile(
    gridState: LazyStaggeredGridState,
    vGapPx: Float,
    tileFr: SnapshotStateMap<Int, FocusRequester>,
    t: Int,
) {
    focusTile(gridState, vGapPx, tileFr, t)
}
