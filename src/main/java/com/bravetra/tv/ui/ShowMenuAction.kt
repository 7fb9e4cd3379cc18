/*
 * A zero-argument action that passes menuPhotoState and the fixed photo to setMenuPhoto each time
 * it runs.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.data.Photo

/**
 * Context-menu action: sets [photo] as the menu subject.
 */
internal class ShowMenuAction(
    private val photo: Photo,
    private val menuPhotoState: androidx.compose.runtime.MutableState<Photo?>,
) : () -> Unit {
    override fun invoke() {
        setMenuPhoto(menuPhotoState, photo)
    }
}
