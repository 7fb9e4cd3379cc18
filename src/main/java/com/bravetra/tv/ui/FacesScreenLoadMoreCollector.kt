/*
 * Flow collector over scroll indices that asks for the next page of face groups once the position
 * nears the end of those already loaded.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class FacesScreenLoadMoreCollector(
    private val fs: FacesState,
    private val loading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Подгружаем следующую страницу, когда до конца уже загруженных
        // групп остаётся не больше 8 элементов.
        if (!loading.value && fs.groups.isNotEmpty() &&
            fs.groups.size < fs.total && value >= fs.groups.size - 8
        ) {
            // With 40 of 100 groups loaded, index 32 or higher asks for page fs.page + 1. While
            // loading.value is true, no further request starts.
            loadPage(scope, loading, error, fs, fs.page + 1, reset = false)
        }
    }
}
