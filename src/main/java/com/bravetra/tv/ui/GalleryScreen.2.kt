package com.bravetra.tv.ui

import android.content.Context
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.IntSize
import com.bravetra.tv.SlideshowShortcut
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.net.SlideshowFeed
import kotlinx.coroutines.delay

private fun readPhotoListState(state: MutableState<List<Photo>>): List<Photo> = state.value
private fun readIntState(state: MutableState<Int>): Int = state.value
private fun writeIntState(state: MutableState<Int>, value: Int) { state.value = value }
private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value
private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readStringState(state: MutableState<String>): String = state.value
private fun readPhotoState(state: MutableState<Photo>): Photo = state.value
private fun readSizeState(state: MutableState<IntSize>): IntSize = state.value
private fun writeSizeState(state: MutableState<IntSize>, value: IntSize) { state.value = value }

/**
 * Opens the viewer at tile `i` with the current ids and a page loader that fetches 48 ids from a
 * given offset under the same sort, type, album and search filters.
 */
private fun openAt(
    g: GalleryState, ctx: Context, open: (List<Int>, Int, suspend (Int) -> List<Int>) -> Unit,
    photos: MutableState<List<Photo>>, i: Int,
) {
    // An out-of-range index does nothing: no session starts and no viewer opens.
    if (i < 0 || i >= readPhotoListState(photos).size) return
    val sort = g.sort; val type = g.typeFile; val album = g.album
    // A blank or whitespace-only committed search becomes null, e.g. "  " → null, which also
    // forces the plain listing path below.
    val search = g.searchCommitted.trim().ifBlank { null }
    val semF = g.semantic
    // Records the chosen tile in `g.focusIndex` and sets `returning` before the viewer opens.
    g.returning = true
    g.focusIndex = i
    SlideshowShortcut.startSession(
        ctx,
        SlideshowFeed.Ctx(readPhotoListState(photos)[i].id, sort, type, album, search, semF, similarTo = g.similarTo),
    )
    // Viewer pages are loaded on demand; `g.similarTo` is read when each page is fetched, while
    // the other filters were captured above.
    open(readPhotoListState(photos).map { it.id }, i) { off ->
        if (!semF || search == null) {
            val l = ApiClient.listPhotos(off, 48, albumFilter = album, typeFile = type, search = search, similarTo = g.similarTo, sort = sort)
            l.items.map { it.id }
        } else {
            ApiClient.semanticSearch(search, off, 48, typeFile = type).items.map { it.id }
        }
    }
}

private fun readFocusBooleanState(state: MutableState<Boolean>): Boolean = state.value
private fun writeFocusBooleanState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private suspend fun focusTile(
    grid: LazyStaggeredGridState, density: Float, expandTriggers: SnapshotStateMap<Int, FocusRequester>, i: Int,
) {
    // Scroll the tile at `i` fully into view if it is visible, then request focus,
    // retrying up to five times while its FocusRequester is not yet attached.
    val layout = grid.layoutInfo
    // Visible item offsets are measured against this viewport height.
    val viewport = layout.viewportSize.height
    // If the tile is not laid out yet, scrolling is skipped and focus is still attempted.
    val item = layout.visibleItemsInfo.firstOrNull { it.index == i }
    if (item != null) {
        val bottom = item.offset.y + item.size.height
        // A tile running past the bottom is scrolled up by its overshoot plus `density` pixels; a
        // tile above the top is scrolled back by its negative offset.
        if (bottom > viewport) runCatching { grid.animateScrollBy((bottom - viewport) + density) }
        else if (item.offset.y < 0) runCatching { grid.animateScrollBy(item.offset.y.toFloat()) }
    }
    var ok = false
    // Each failed attempt waits 60 ms, so a tile that never takes focus costs up to 300 ms and
    // then is silently given up.
    repeat(5) {
        if (!ok) {
            ok = try {
                (expandTriggers.getOrPut(i) { FocusRequester() }).requestFocus(); true
            } catch (e: Exception) {
                false
            }
            if (!ok) delay(60)
        }
    }
}

// The visible tile directly below `i`: overlapping it horizontally by more than 8px and starting
// at or below its bottom edge, nearest first. Returns null if no such tile is visible.
private fun tileBelow(grid: LazyStaggeredGridState, i: Int): Int? {
    val layout = grid.layoutInfo
    val vis = layout.visibleItemsInfo
    val cur = vis.firstOrNull { it.index == i } ?: return null
    val curLeft = cur.offset.x
    val curRight = cur.offset.x + cur.size.width
    return vis
        .filter { it.index != i && it.offset.x < curRight - 8 && (it.offset.x + it.size.width) > curLeft + 8 && it.offset.y >= cur.offset.y + cur.size.height - 8 }
        .minByOrNull { it.offset.y }?.index
}
