/*
 * Renders row `index` of a list of similar-photo groups that is already split into rows, giving
 * each GroupPhoto its own equally weighted cell that holds a similarCard. All shared state is
 * captured once at construction and passed to every card unchanged. This state covers the
 * reference group and face, the threshold and its text, the limit, the mode, the results, the
 * pending set, the busy flag and the message. Every card therefore reads and writes the same
 * MutableState objects.
 */
package com.bravetra.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravetra.tv.data.GroupPhoto
import kotlinx.coroutines.CoroutineScope

// One row of similar photos; the cards in a row share its width equally.
class IndexedRowItem(
    private val items: List<List<GroupPhoto>>,
    private val allIds: List<Int>,
    private val refGroupId: MutableState<Int?>,
    private val context: Context,
    private val refFaceId: MutableState<Int?>,
    private val threshold: MutableState<Double>,
    private val simLimit: MutableState<Int>,
    private val similar: MutableState<com.bravetra.tv.data.SimilarFaces?>,
    private val thrText: MutableState<String>,
    private val mode: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val pending: MutableState<GroupPhoto?>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The size of the row decides how many cells share the width, so a shorter row gives each
        // card a wider cell.
        val row = items[index]
        androidx.compose.foundation.layout.Row(
            Modifier,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        ) {
            for (g in row) {
                // Equal weights split what is left after the 8dp gaps: three cards in 1000dp get
                // (1000 − 16) / 3 = 328dp each.
                androidx.compose.foundation.layout.Box(
                    Modifier
                        .weight(1f),
                    contentAlignment = androidx.compose.ui.Alignment.TopStart,
                ) {
                    // allIds goes to every card with its own g, so each card sees the full id list
                    // and not only its row.
                    similarCard(
                        refGroupId,
                        context,
                        refFaceId,
                        threshold,
                        simLimit,
                        similar,
                        thrText,
                        mode,
                        scope,
                        busy,
                        message,
                        pending,
                        g,
                        allIds,
                    )
                }
            }
        }
    }
}
