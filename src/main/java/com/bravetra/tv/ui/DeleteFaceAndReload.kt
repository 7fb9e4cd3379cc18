/*
 * Deletes face fid through ApiClient, then reloads similar faces with loadSimilar, using the state
 * holders passed in.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.SimilarFaces
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.CoroutineScope

suspend fun deleteFaceAndReload(
    fid: Int,
    message: MutableState<String?>,
    scope: CoroutineScope,
    refFaceId: MutableState<Int?>,
    busy: MutableState<Boolean>,
    threshold: MutableState<Double>,
    simLimit: MutableState<Int>,
    similar: MutableState<SimilarFaces?>,
) {
    // On failure only message changes; loadSimilar still runs afterwards.
    runCatching { ApiClient.deleteFace(fid) }
        .onFailure { e -> message.value = "Ошибка: ${e.message}" }
    loadSimilar(scope, refFaceId, busy, threshold, simLimit, message, similar)
}
