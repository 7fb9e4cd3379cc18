/*
 * A zero-argument action that calls openAt with the stored gallery state, context, viewer
 * callback, items state and tile index. Each call uses those fixed values, so every invocation
 * opens the viewer at the same index.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.data.Photo

/** Открывает viewer на тайле [index]. */
internal class OpenViewerAction(
    private val index: Int,
    private val gs: GalleryState,
    private val context: android.content.Context,
    private val onOpenViewer: (
        List<Int>,
        Int,
        suspend (Int) -> List<Int>,
    ) -> Unit,
    private val itemsState: androidx.compose.runtime.MutableState<List<Photo>>,
) : () -> Unit {
    override fun invoke() {
        openAt(gs, context, onOpenViewer, itemsState, index)
    }
}
