/*
 * Watches a lazy list's scroll position and feeds the last visible row index to
 * LazyListLoadMoreCollector for as long as the calling coroutine runs.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import com.bravetra.tv.data.SimilarFaces
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until cancelled, because collecting a snapshot flow never completes on its own.
 */
suspend fun lazyListLoadMoreJob(rState: LazyListState, cols: Int, similar: androidx.compose.runtime.MutableState<SimilarFaces?>, busy: androidx.compose.runtime.MutableState<Boolean>, simLimit: androidx.compose.runtime.MutableState<Int>, scope: CoroutineScope, refFaceId: androidx.compose.runtime.MutableState<Int?>, threshold: androidx.compose.runtime.MutableState<Double>, message: androidx.compose.runtime.MutableState<String?>) {
    snapshotFlow {
        val last = rState.layoutInfo.visibleItemsInfo.lastOrNull()
        // An empty layout yields 0.
        last?.index ?: 0
    }.collect(
LazyListLoadMoreCollector(
            cols, similar, busy, simLimit, scope, refFaceId, threshold,
            message
        )
    )
}
