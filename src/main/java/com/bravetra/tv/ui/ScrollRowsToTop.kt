/*
 * Jumps the lazy row list back to index 0; runCatching keeps thrown exceptions from the caller.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scroll rows to top.
 */
private suspend fun scrollRowsToTop(rowsListState: LazyListState) {
    runCatching { rowsListState.scrollToItem(0) }
}
