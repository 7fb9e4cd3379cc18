/*
 * Observes a lazy staggered grid and streams the index of its last visible item to
 * LazyStaggeredGridLoadMoreCollector; the call suspends until its coroutine is cancelled.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.snapshotFlow
import com.bravetra.tv.data.SimilarFaces
import kotlinx.coroutines.CoroutineScope

suspend fun lazyStaggeredGridLoadMoreJob(sgState: LazyStaggeredGridState, similar: androidx.compose.runtime.MutableState<SimilarFaces?>, busy: androidx.compose.runtime.MutableState<Boolean>, simLimit: androidx.compose.runtime.MutableState<Int>, scope: CoroutineScope, refFaceId: androidx.compose.runtime.MutableState<Int?>, threshold: androidx.compose.runtime.MutableState<Double>, message: androidx.compose.runtime.MutableState<String?>) {
    snapshotFlow {
        // visibleItemsInfo is empty before the first layout or when the grid has no items, so the
        // index falls back to 0.
        val last = sgState.layoutInfo.visibleItemsInfo.lastOrNull()
        last?.index ?: 0
    }.collect(
LazyStaggeredGridLoadMoreCollector(
            similar, busy, simLimit, scope, refFaceId,
            threshold, message
        )
    )
}
