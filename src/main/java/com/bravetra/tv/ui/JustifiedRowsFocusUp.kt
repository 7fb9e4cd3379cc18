/*
 * Moves focus from row ri to the row above, keeping the column targetCol, through the shared
 * focusRowTile helper.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class JustifiedRowsFocusUp(
    private val ri: Int, private val targetCol: Int, private val listState: LazyListState,
    private val gapPx: Float, private val rowFr: SnapshotStateMap<Int, FocusRequester>,
    private val cols: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The target is ri - 1 and the origin ri; from row 0 the target handed on is -1.
     */
    override suspend fun invoke(scope: CoroutineScope) = focusRowTile(listState, gapPx, rowFr, cols, ri - 1, targetCol, ri)
}
