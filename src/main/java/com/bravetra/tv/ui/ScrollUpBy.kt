/*
 * Scrolls the grid up by dist pixels with animation and swallows any failure of the scroll.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.gestures.animateScrollBy

internal suspend fun scrollUpBy(
    gridState: androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState,
    dist: Float
) {
    runCatching { gridState.animateScrollBy(-dist) }
}
