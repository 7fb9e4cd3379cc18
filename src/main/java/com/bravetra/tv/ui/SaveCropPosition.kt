/*
 * Sends the photo's current crop values for the given key to the server, then writes a status
 * message into shared state for display.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient

// Saves the current framing of the photo and reports the result in the message.
suspend fun saveCropPosition(
    photo: Photo,
    orientation: String,
    cur: Triple<Float, Float, Float>,
    portrait: Boolean,
    message: MutableState<String?>,
) {
    runCatching {
        // The triple's three floats are passed in order. portrait only chooses the wording of the
        // success message.
        ApiClient.savePhotoCrop(
            photo.id,
            orientation,
            cur.first,
            cur.second,
            cur.third,
        )
    }
        .onSuccess {
            message.value =
                "Позиция сохранена (" + (if (portrait) "портрет" else "альбом") + ")"
        }
        .onFailure { e -> message.value = "Кадрирование: " + e.message }
}
