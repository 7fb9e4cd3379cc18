/*
 * Small private helpers read and write Compose MutableState values for the face and group screens.
 * loadPage fetches one 50-item page of a group's photos in a coroutine on the caller's scope, then
 * replaces or extends the list and updates the page, total, loading and error states. The loading
 * flag keeps requests from overlapping.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState
import com.bravetra.tv.data.FaceGroupItem
import com.bravetra.tv.data.GroupPhoto
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State helpers used by the face and group screens, and the paged loader that
// fills the group photo list.

private fun getPhotos(state: MutableState<List<GroupPhoto>>): List<GroupPhoto> {
    return state.value
}

private fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getError(state: MutableState<String?>): String? {
    return state.value
}

private fun getPage(state: MutableState<Int>): Int {
    return state.value
}

private fun setPage(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setTotal(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getTotal(state: MutableState<Int>): Int {
    return state.value
}

private fun loadPage(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    groupId: Int,
    photos: MutableState<List<GroupPhoto>>,
    page: MutableState<Int>,
    total: MutableState<Int>,
    p: Int,
    replace: Boolean
) {
    // A call made while a request is in flight is dropped, not queued.
    if (isLoading(loading)) return
    setLoading(loading, true)
    // Clears any earlier error so a retry starts without one showing.
    setError(error, null)
    scope.launch {
        try {
            val resp = ApiClient.groupPhotos(groupId, p, 50)
            val before = photos.value.size
            // Appending removes duplicates by id and keeps the first copy, so a page that overlaps
            // loaded items adds only the new ones.
            val newList = if (replace) resp.items else (photos.value + resp.items).distinctBy { it.id }
            setPhotos(photos, newList)
            // Without a server total: stop growing when an append added nothing new,
            // otherwise estimate from the current page.
            val parsedTotal = resp.total
                ?: if (!replace && photos.value.size == before) photos.value.size
                else getPage(page) * 50 + resp.items.size
            // The estimate reads the page state before it is advanced below, so it uses the
            // previous page number. For example, page state 2 plus 30 new items gives a total of
            // 2*50+30=130.
            setTotal(total, parsedTotal)
            // An append that adds nothing pins the total to the loaded count, even when the server
            // sent one.
            if (!replace && photos.value.size == before) {
                setTotal(total, photos.value.size)
            }
            // The page advances only on success, so a failed load can be retried with the same p.
            setPage(page, p)
        } catch (e: Exception) {
            // The message may be null, which leaves no error shown.
            setError(error, e.message)
        } finally {
            setLoading(loading, false)
        }
    }
}

private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPhotos(state: MutableState<List<GroupPhoto>>, list: List<GroupPhoto>) {
    state.value = list
}

private fun setFacesQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFacesFilter(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Unlike the other setters these are internal, so they can be called from elsewhere in the module.
 */
internal fun setSelectedFaceGroup(state: MutableState<FaceGroupItem?>, item: FaceGroupItem?) {
    state.value = item
}

internal fun setFaceScale(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun setDeleteDialogName(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setCreateDialogName(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setCreateDialogError(state: MutableState<String?>, value: String?) {
    state.value = value
}
