/*
 * Forwards the last visible staggered-grid item index unchanged to maybeLoadMore, along with the
 * shared face-search state.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.data.SimilarFaces
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * No column count is needed, because staggered-grid indices are item indices whatever lane an item
 * sits in.
 */
class LazyStaggeredGridLoadMoreCollector(private val similar: androidx.compose.runtime.MutableState<SimilarFaces?>, private val busy: androidx.compose.runtime.MutableState<Boolean>, private val simLimit: androidx.compose.runtime.MutableState<Int>, private val scope: CoroutineScope, private val refFaceId: androidx.compose.runtime.MutableState<Int?>, private val threshold: androidx.compose.runtime.MutableState<Double>, private val message: androidx.compose.runtime.MutableState<String?>) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        maybeLoadMore(
similar, busy, simLimit, scope, refFaceId, threshold, message, value
        )
    }
}
