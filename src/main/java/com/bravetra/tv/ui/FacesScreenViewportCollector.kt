/*
 * Flow collector that stores each emitted grid viewport size in a Compose MutableState, which
 * notifies that state's readers.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.FlowCollector

internal class FacesScreenViewportCollector(
    private val gridViewport: MutableState<IntSize>,
) : FlowCollector<IntSize> {
    override suspend fun emit(value: IntSize) {
        gridViewport.value = value
    }
}
