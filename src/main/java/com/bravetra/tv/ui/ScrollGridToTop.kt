/*
 * Jumps the staggered grid back to index 0; runCatching keeps any thrown exception from reaching
 * the caller.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState

/**
 * Scroll grid to top.
 */
private suspend fun scrollGridToTop(gridState: LazyStaggeredGridState) {
    runCatching { gridState.scrollToItem(0) }
}
