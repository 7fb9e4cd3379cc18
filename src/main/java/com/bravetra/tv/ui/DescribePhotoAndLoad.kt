/*
 * Asks the server to describe the photo and shows the returned description, or a fallback, as the
 * message.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient

internal suspend fun describePhotoAndLoad(photo: Photo, photoState: MutableState<Photo?>, message: MutableState<String?>) {
    message.value = "Генерация описания..."
    runCatching { ApiClient.describePhoto(photo.id) }
        .onSuccess {
            message.value = it.descriptionRu ?: "Готово"
            // The photo is fetched again afterwards; if that fetch fails the error is swallowed,
            // so the old photo and the message stay.
            runCatching { photoState.value = ApiClient.getPhoto(photo.id) }
        }
        .onFailure { message.value = it.message }
}
