/*
 * Passes the last visible grid item index straight to maybeLoadMore, together with the shared
 * face-search state.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.data.SimilarFaces
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Unlike the list collector, it takes no column count, because grid indices already count items
 * rather than rows.
 */
class LazyGridLoadMoreCollector(private val similar: androidx.compose.runtime.MutableState<SimilarFaces?>, private val busy: androidx.compose.runtime.MutableState<Boolean>, private val simLimit: androidx.compose.runtime.MutableState<Int>, private val scope: CoroutineScope, private val refFaceId: androidx.compose.runtime.MutableState<Int?>, private val threshold: androidx.compose.runtime.MutableState<Double>, private val message: androidx.compose.runtime.MutableState<String?>) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        maybeLoadMore(
similar, busy, simLimit, scope, refFaceId, threshold, message, value
        )
    }
}
