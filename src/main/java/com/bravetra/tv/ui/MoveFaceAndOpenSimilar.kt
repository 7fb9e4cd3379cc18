/*
 * Moves face fid to group gid through ApiClient, then calls openSimilar, handing it the shared UI
 * state together with fid and gid.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.SimilarFaces
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.CoroutineScope

suspend fun moveFaceAndOpenSimilar(
    fid: Int,
    gid: Int,
    message: MutableState<String?>,
    refFaceId: MutableState<Int?>,
    refGroupId: MutableState<Int?>,
    similar: MutableState<SimilarFaces?>,
    simLimit: MutableState<Int>,
    thrText: MutableState<String>,
    mode: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    threshold: MutableState<Double>,
) {
    // Any exception from the move is caught and its text shown in message, so openSimilar runs
    // whether or not the move succeeded.
    runCatching { ApiClient.moveFace(fid, gid) }
        .onFailure { e -> message.value = "Ошибка: ${e.message}" }
    openSimilar(
        refFaceId, refGroupId, similar, simLimit, thrText, mode,
        scope, busy, threshold, message, fid, gid,
    )
}
