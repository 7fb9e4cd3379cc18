/*
 * Deletes one face through ApiClient, reports any failure in message, then reloads the photo's
 * faces.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.data.FacesOfPhoto
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.CoroutineScope

suspend fun deleteFace(fid: Int, message: androidx.compose.runtime.MutableState<String?>, scope: CoroutineScope,
                          busy: androidx.compose.runtime.MutableState<Boolean>, photo: Photo,
                          faces: androidx.compose.runtime.MutableState<FacesOfPhoto?>) {
    val result = runCatching { ApiClient.deleteFace(fid) }
    val exception = result.exceptionOrNull()
    // A failed delete does not stop the reload, so the face list is refreshed either way.
    if (exception != null) { message.value = "Ошибка: ${exception.message}" }
    loadFaces(scope, busy, photo, message, faces)
}
