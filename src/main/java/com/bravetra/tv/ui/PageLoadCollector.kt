/*
 * Asks loadPage for the page after page.value once an emitted item index comes within eight items
 * of the end of the loaded photo list.
 */
package com.bravetra.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.Photo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Collector for page-load prefetch requests; triggers next page when scrolling near end
private class PageLoadCollector(
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<Photo>>,
    private val total: MutableState<Int>,
    private val page: MutableState<Int>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val gs: GalleryState,
    private val context: android.content.Context,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // No request is made while loading is true.
        if (!loading.value) {
            val current = items.value.size
            // An empty list never triggers a request here.
            if (current == 0) return
            // Example: with 40 of 100 loaded, indices 32 and up request the next page, and once
            // all 100 are loaded nothing is requested.
            if (current < total.value && value >= current - 8) {
                loadPage(scope, loading, error, gs, context, total, items, page, page.value + 1, false)
            }
        }
    }
}
