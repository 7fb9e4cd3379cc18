/*
 * Adapts the last visible row index of a lazy list into an item count and hands it, with the
 * shared face-search state, to maybeLoadMore.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.data.SimilarFaces
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds only references to caller-owned state, so every emission sees the current values.
 */
class LazyListLoadMoreCollector(private val cols: Int, private val similar: androidx.compose.runtime.MutableState<SimilarFaces?>, private val busy: androidx.compose.runtime.MutableState<Boolean>, private val simLimit: androidx.compose.runtime.MutableState<Int>, private val scope: CoroutineScope, private val refFaceId: androidx.compose.runtime.MutableState<Int?>, private val threshold: androidx.compose.runtime.MutableState<Double>, private val message: androidx.compose.runtime.MutableState<String?>) : FlowCollector<Int> {
    /**
     * Example: with cols 3, a last visible row of 4 gives an item position of 12.
     */
    override suspend fun emit(value: Int) {
        // Each list row holds cols items, so the row index is turned into an item count.
        maybeLoadMore(
similar, busy, simLimit, scope, refFaceId, threshold, message,
            value * cols
        )
    }
}
