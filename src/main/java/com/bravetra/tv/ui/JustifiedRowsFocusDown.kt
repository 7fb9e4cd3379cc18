/*
 * Moves focus from row ri to the row below, keeping the column targetCol, through the shared
 * focusRowTile helper.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class JustifiedRowsFocusDown(
    private val ri: Int, private val targetCol: Int, private val listState: LazyListState,
    private val gapPx: Float, private val rowFr: SnapshotStateMap<Int, FocusRequester>,
    private val cols: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Passes the target ri + 1 together with the origin ri, plus the list state, gap and column
     * count focusRowTile works with.
     */
    override suspend fun invoke(scope: CoroutineScope) = focusRowTile(listState, gapPx, rowFr, cols, ri + 1, targetCol, ri)
}
