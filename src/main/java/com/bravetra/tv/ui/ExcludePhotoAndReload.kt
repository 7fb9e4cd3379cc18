/*
 * Excludes the given GroupPhoto through ApiClient, then refreshes similar faces with loadSimilar
 * using the caller's state holders.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.GroupPhoto
import com.bravetra.tv.data.SimilarFaces
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.CoroutineScope

suspend fun excludePhotoAndReload(
    photo: GroupPhoto,
    message: MutableState<String?>,
    scope: CoroutineScope,
    refFaceId: MutableState<Int?>,
    busy: MutableState<Boolean>,
    threshold: MutableState<Double>,
    simLimit: MutableState<Int>,
    similar: MutableState<SimilarFaces?>,
) {
    // Only photo.id is sent; a failure is written to message and the reload below runs regardless.
    runCatching { ApiClient.excludePhoto(photo.id) }
        .onFailure { e -> message.value = "Ошибка: ${e.message}" }
    loadSimilar(scope, refFaceId, busy, threshold, simLimit, message, similar)
}
