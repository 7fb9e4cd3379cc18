/*
 * Copies each viewport size emitted by a flow into Compose state, so readers of that state always
 * see the most recent size.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.FlowCollector

// Collector of viewport size updates; keeps the latest emitted size in state
private class ViewportCollector(
    private val viewport: MutableState<IntSize>,
) : FlowCollector<IntSize> {
    override suspend fun emit(value: IntSize) {
        viewport.value = value
    }
}
