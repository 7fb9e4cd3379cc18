/*
 * Adapts a lazy staggered grid's per-index item callback into an object that draws one photo card,
 * in the same way as the plain grid adapter. Each call looks up the photo at that index and passes
 * it to similarCard with the shared state holders, scope and id list, so every card reads and
 * writes the same state.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.GroupPhoto
import com.bravetra.tv.data.SimilarFaces
import kotlinx.coroutines.CoroutineScope

class StaggeredGridPhotoItem(
    private val items: List<GroupPhoto>,
    private val allIds: List<Int>,
    private val refGroupId: MutableState<Int?>,
    private val context: android.content.Context,
    private val refFaceId: MutableState<Int?>,
    private val threshold: MutableState<Double>,
    private val simLimit: MutableState<Int>,
    private val similar: MutableState<SimilarFaces?>,
    private val thrText: MutableState<String>,
    private val mode: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val pending: MutableState<GroupPhoto?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyStaggeredGridItemScope, index: Int) {
        // The index must lie within items, and every card receives the whole allIds list.
        similarCard(refGroupId, context, refFaceId, threshold, simLimit, similar, thrText, mode, scope, busy, message, pending, items[index], allIds)
    }
}
