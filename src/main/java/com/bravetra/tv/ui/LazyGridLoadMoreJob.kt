/*
 * Watches a lazy grid's scroll position and sends the index of the last visible item to
 * LazyGridLoadMoreCollector until the calling coroutine is cancelled.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow
import com.bravetra.tv.data.SimilarFaces
import kotlinx.coroutines.CoroutineScope

suspend fun lazyGridLoadMoreJob(gState: LazyGridState, similar: androidx.compose.runtime.MutableState<SimilarFaces?>, busy: androidx.compose.runtime.MutableState<Boolean>, simLimit: androidx.compose.runtime.MutableState<Int>, scope: CoroutineScope, refFaceId: androidx.compose.runtime.MutableState<Int?>, threshold: androidx.compose.runtime.MutableState<Double>, message: androidx.compose.runtime.MutableState<String?>) {
    // Re-runs this block whenever the grid layout changes and emits only when the resulting index
    // differs from the previous one.
    snapshotFlow {
        val last = gState.layoutInfo.visibleItemsInfo.lastOrNull()
        last?.index ?: 0
    }.collect(
LazyGridLoadMoreCollector(
            similar, busy, simLimit, scope,
            refFaceId, threshold, message
        )
    )
}
