/*
 * Scrolls the staggered grid to two items before the target.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import kotlin.ranges.coerceAtLeast

/**
 * Scroll grid near.
 */
private suspend fun scrollGridNear(gridState: LazyStaggeredGridState, target: Int) {
    // Example: target 5 scrolls to index 3, while targets 0 to 2 clamp to index 0.
    runCatching { gridState.scrollToItem((target - 2).coerceAtLeast(0)) }
}
