/*
 * Success callback for a thumbnail load that keeps the image's aspect ratio in a MutableState.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

// Запоминает соотношение сторон загруженной миниатюры.
internal class FacesScreenThumbnailSizeHandler(
    private val loadedAr: MutableState<Float?>,
) : (AsyncImagePainter.State.Success) -> Unit {
    override fun invoke(s: AsyncImagePainter.State.Success) {
        val d = s.result.drawable
        // When there is no drawable, arOf receives null for both width and height.
        loadedAr.value = arOf(d?.intrinsicWidth, d?.intrinsicHeight)
    }
}
