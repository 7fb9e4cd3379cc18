/*
 * Fetches the ids of the items that similarFaces returns for the current reference face, using the
 * current threshold and result limit.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.net.ApiClient

// The argument is ignored; the lookup always uses the current reference face.
class SimilarPhotoIdsLoader(
    private val refFaceId: MutableState<Int?>,
    private val threshold: MutableState<Double>,
    private val simLimit: MutableState<Int>,
) : suspend (Int) -> List<Int> {
    override suspend fun invoke(page: Int): List<Int> {
        // This throws NullPointerException when no reference face is set, so refFaceId must be
        // filled before the call.
        val fid = refFaceId.value!!
        return ApiClient.similarFaces(fid, threshold.value, simLimit.value).items.map { it.id }
    }
}
