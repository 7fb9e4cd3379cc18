/*
 * Watches row indices from a flow to detect the end of the justified rows.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.data.Photo

import kotlinx.coroutines.flow.FlowCollector

// Calls onReachEnd once the emitted row index lies within the last two rows.
internal class JustifiedRowsEndCollector<T>(
    private val rows: List<Pair<List<Photo>, Float>>,
    private val onReachEnd: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(idx: Int) {
        // With 10 rows, indices 8 and 9 trigger; each such emission calls it again, and an empty
        // list never does.
        if (rows.isNotEmpty() && idx >= rows.size - 2) onReachEnd()
    }
}
