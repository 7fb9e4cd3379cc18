/*
 * Runs the exclude request for one photo, turning any thrown exception into an error message
 * instead of letting it escape, then refreshes that photo's faces.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.FacesOfPhoto
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.CoroutineScope

// Excludes the photo from face analysis, reports the outcome and reloads its faces.
suspend fun excludePhoto(
    photo: Photo,
    message: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    faces: MutableState<FacesOfPhoto?>,
) {
    val result = runCatching { ApiClient.excludePhoto(photo.id) }
    result.onSuccess { message.value = "Фото исключено из анализа" }
    result.onFailure { message.value = "Ошибка: ${it.message}" }
    // This runs after both success and failure, because runCatching has already caught any
    // exception.
    loadFaces(scope, busy, photo, message, faces)
}
