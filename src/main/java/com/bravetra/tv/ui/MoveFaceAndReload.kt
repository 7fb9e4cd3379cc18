/*
 * Moves face fid to group gid through ApiClient, then reloads similar faces with loadSimilar,
 * passing along the shared state holders it was given.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.SimilarFaces
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.CoroutineScope

suspend fun moveFaceAndReload(
    fid: Int,
    gid: Int,
    message: MutableState<String?>,
    scope: CoroutineScope,
    refFaceId: MutableState<Int?>,
    busy: MutableState<Boolean>,
    threshold: MutableState<Double>,
    simLimit: MutableState<Int>,
    similar: MutableState<SimilarFaces?>,
) {
    // A failed move only sets message to the error text; the reload below still runs.
    runCatching { ApiClient.moveFace(fid, gid) }
        .onFailure { e -> message.value = "Ошибка: ${e.message}" }
    loadSimilar(scope, refFaceId, busy, threshold, simLimit, message, similar)
}
