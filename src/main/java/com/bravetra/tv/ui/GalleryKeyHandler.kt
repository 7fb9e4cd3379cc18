/*
 * Turns D-pad key events on one tile into focus moves or scrolls, using the grid's current layout
 * info to find targets. The suspend work is launched in scope, so invoke returns at once with only
 * whether the key was consumed.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.launch

/**
 * D-pad handler for a grid tile.
 *
 * ⬅/➡ focus the neighbouring tile.
 *
 * ⬇ focuses the tile below; if it isn't composed yet, scrolls past the current tile first
 * (`scrollToTileAndFocus`).
 *
 * ⬆ on the top row scrolls up by half a viewport (`scrollUpBy`) unless item 0 is already in view.
 *
 * Returns true when the event was handled.
 */
internal class GalleryKeyHandler(
    private val index: Int,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val gridState: androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState,
    private val vGapPx: Float,
    private val tileFr: SnapshotStateMap<Int, FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
            // Only key-down events are handled, and key-up events return false.
            if (ev.type != KeyEventType.KeyDown) return false
            when (ev.key) {
                Key.DirectionLeft, Key.DirectionRight -> {
                    val delta = if (ev.key == Key.DirectionLeft) -1 else 1
                    // When nb is null, control falls through to the final return false, so the
                    // event is not consumed.
                    val nb = tileNeighbor(gridState, index, delta)
                    if (nb != null) {
                        scope.launch { focusTile(gridState, vGapPx, tileFr, nb) }
                        return true
                    }
                }
                Key.DirectionDown -> {
                    val below = tileBelow(gridState, index)
                    if (below != null) {
                        scope.launch { focusTile(gridState, vGapPx, tileFr, below) }
                        return true
                    }
                    // Tile below not composed yet -> scroll by the current tile's height plus the gap,
                    // then wait for it to appear.
                    val cur = gridState.layoutInfo.visibleItemsInfo
                        .firstOrNull { it.index == index } ?: return false
                    // cur is read from the layout info now, before the launch, and its height sets
                    // the scroll distance.
                    scope.launch { scrollToTileAndFocus(gridState, cur, vGapPx, index, tileFr) }
                    return true
                }
                Key.DirectionUp -> {
                    val visible = gridState.layoutInfo.visibleItemsInfo
                    val curUp = visible
                        .firstOrNull { it.index == index } ?: return false
                    // `firstItemInView`: item 0 is visible with its top at most 4 px above the view.
                    val gridMinY = visible.minOf { it.offset.y }
                    val firstItemInView = visible.any { it.index == 0 && it.offset.y >= -4 }
                    val curY = curUp.offset.y
                    // This is a top-row test with 24 px of slack. For example, with gridMinY =
                    // -10, curY = 12 gives 12 <= 14, so the tile is on the top row, while curY =
                    // 40 does not count.
                    val isOnTopRow = curY <= gridMinY + 24
                    val atTop = isOnTopRow && !firstItemInView
                    if (atTop) {
                        // On the top row with item 0 out of view: scroll up by half a viewport.
                        val dist = gridState.layoutInfo.viewportSize.height / 2f
                        scope.launch { scrollUpBy(gridState, dist) }
                        return true
                    }
                }
            }
            // This is reached by unhandled keys, by left, right or down with no target tile, and
            // by up when the grid is not at the top, so the event is left unconsumed.
            return false
    }
}
