/*
 * Sends the rating to the server, stores a copy of the photo with the new rating only on success,
 * and otherwise shows the error as the message.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient

internal suspend fun applyPhotoRating(photo: Photo, rating: Int, photoState: MutableState<Photo?>, message: MutableState<String?>) {
    runCatching { ApiClient.ratePhoto(photo.id, rating) }
        .onSuccess { photoState.value = photo.copy(star = rating) }
        .onFailure { message.value = "Оценка: ${it.message}" }
}
