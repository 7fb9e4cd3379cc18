/*
 * Makes the same unchanged call to focusTile as focusSelectedTile, passing the grid state,
 * vertical gap, focus requester map and index t through.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

/**
 * Focuses the selected tile.
 */
private suspend fun focusSelectedTileAgain(
    gridState: LazyStaggeredGridState,
    vGapPx: Float,
    tileFr: SnapshotStateMap<Int, FocusRequester>,
    t: Int,
) {
    focusTile(gridState, vGapPx, tileFr, t)
}
