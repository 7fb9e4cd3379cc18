/*
 * Runs as a coroutine body that asks ApiClient to assign all faces similar to fid to groupId at
 * the current threshold, then refreshes the similar list. Before the call it closes the assign-all
 * picker, switches mode to similar and raises busy. It reports the assigned count or the error
 * text in message.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.SimilarFaces
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.CoroutineScope

class AssignAllSimilarAction(
    private val assignAllPick: MutableState<Boolean>,
    private val mode: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val fid: Int,
    private val groupId: Int,
    private val threshold: MutableState<Double>,
    private val message: MutableState<String?>,
    private val scope: CoroutineScope,
    private val refFaceId: MutableState<Int?>,
    private val simLimit: MutableState<Int>,
    private val similar: MutableState<SimilarFaces?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        assignAllPick.value = false; mode.value = "similar"; busy.value = true
        val r = runCatching { ApiClient.assignAllSimilar(fid, groupId, threshold.value) }
        r.onSuccess { message.value = "Привязано лиц: ${it.get("assigned")}" }
            .onFailure { message.value = "Ошибка: ${it.message}" }
        // The reload runs after both success and failure, and busy is lowered only after it
        // returns.
        loadSimilar(scope, refFaceId, busy, threshold, simLimit, message, similar)
        busy.value = false
    }
}
