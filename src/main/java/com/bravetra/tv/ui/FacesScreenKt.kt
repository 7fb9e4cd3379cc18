/*
 * Holds the face-groups screen's paging and grid-building logic, plus thin getters and setters
 * that read or write Compose MutableState values. loadPage fetches one page of groups on the given
 * coroutine scope, merges it into FacesState and updates its total and page, while the loading
 * flag blocks overlapping requests. buildGroupItems then turns the groups to show into
 * staggered-grid tiles keyed by groupId, followed by one footer item.
 */

package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.bravetra.tv.data.FaceGroupItem
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.launch

internal fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readError(state: MutableState<String?>): String? = state.value

private fun readText(state: MutableState<String>): String = state.value
private fun isDialogShown(state: MutableState<Boolean>): Boolean = state.value
private fun setDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSelectedGroup(state: MutableState<FaceGroupItem?>): FaceGroupItem? = state.value

internal fun loadPage(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    fs: FacesState,
    page: Int,
    replace: Boolean
) {
    // The flag stays true until the finally block runs, so any call made while a request is in
    // flight returns at once and is dropped rather than queued.
    if (isLoading(loading)) return
    setLoading(loading, true)
    setError(error, null)
    scope.launch {
        try {
            // The page size is fixed at 60; if this call throws, fs keeps its old groups, total
            // and page, and only the error and loading states change.
            val res = ApiClient.faceGroups(page, 60)
            // When appending, join pages in order and dedupe by groupId.
            val beforeLoaded = fs.groups.size
            val seen = HashSet<Int>()
            // seen.add returns false for a repeat, so the first copy wins: existing groups 1,2,3
            // plus page items 3,4 give 1,2,3,4.
            val incoming = if (replace) res.items
                           else (fs.groups + res.items).filter { seen.add(it.groupId) }
            // Prefer the backend's total. Fallback: an append that added nothing
            // marks the dataset end; otherwise estimate from the page offset.
            fs.groups = incoming
            fs.total = if (res.total != null) {
                res.total
            } else if (!replace && fs.groups.size == beforeLoaded) {
                fs.groups.size
            } else {
                // Example: page 2 returning 45 items estimates a total of 2*60+45 = 165.
                val seen = page * 60 + res.items.size
                seen
            }
            if (!replace && fs.groups.size == beforeLoaded) fs.total = fs.groups.size
            fs.page = page
        } catch (e: Exception) {
            setError(error, e.message)
        } finally {
            setLoading(loading, false)
        }
    }
}

// Grid size state.

private fun readIntSize(state: MutableState<IntSize>): IntSize = state.value
internal fun writeIntSize(state: MutableState<IntSize>, size: IntSize) { state.value = size }


private fun buildGroupItems(
    shown: List<FaceGroupItem>,
    tileFr: MutableMap<Int, Float>,
    compact: Boolean,
    fs: FacesState,
    onOpenGroup: (FaceGroupItem, SearchFilter?) -> Unit,
    confirmDelete: MutableState<FaceGroupItem?>,
    loading: MutableState<Boolean>,
    grid: LazyStaggeredGridScope
) {
    grid.items(
        shown.size,
        key = { idx -> shown[idx].groupId },
    ) { idx -> tileContent(shown, tileFr, compact, fs, onOpenGroup, confirmDelete)(idx) }
    // Added after all the tiles, so the footer always renders last in the grid.
    grid.item {
        tileFooter(fs, loading)()
    }
}

internal fun isExpanded(state: MutableState<Boolean>): Boolean = state.value
internal fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readFraction(state: MutableState<Float?>): Float? = state.value
internal fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value
internal fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isConfirmVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
