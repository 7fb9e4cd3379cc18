/*
 * Clears a photo's saved crop on the server, resets the local gesture override and reports the
 * reset.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient

// Reset the stored framing AND the gesture override — whether or not the
// network DELETE succeeds, the reset handle always fires.
suspend fun resetCropPosition(
    cropHandle: CropHandle,
    photo: Photo,
    orientation: String,
    message: MutableState<String?>,
) {
    // Always snap the gesture override to identity, even if removing the
    // saved position on the server fails.
    val result = runCatching { ApiClient.deletePhotoCrop(photo.id, orientation) }
    // reset is nullable. With no handler set, nothing is reset locally, but the message is still
    // shown.
    cropHandle.reset?.let { it() }
    // A failed delete is reported, since the server keeps the old position.
    message.value = result.fold({ "Позиция сброшена" }, { e -> "Кадрирование: " + e.message })
}
