/*
 * Flow collector that copies each emitted scroll index into the shared faces state.
 */
package com.bravetra.tv.ui

import kotlinx.coroutines.flow.FlowCollector

internal class FacesScreenScrollIndexCollector(
    private val fs: FacesState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        fs.scrollIndex = value
    }
}
