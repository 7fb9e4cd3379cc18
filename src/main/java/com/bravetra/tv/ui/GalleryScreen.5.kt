/*
 * Lays photos out as a vertical lazy list of rows, each holding a fixed number of photos sized
 * from their aspect ratios and the measured list width. Measuring the list stores its pixel width,
 * which recomputes the row chunks and heights. Each row then sizes its tiles from that height.
 * Scrolling feeds a flow that calls onReachEnd near the end of the rows, and focusing a tile in an
 * off-screen row scrolls that row into view.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.bravetra.tv.data.Photo
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.launch

/**
 * Width over height: 4000x1000 gives 4, which clamps to 2.5. A missing or non-positive side gives
 * 1.
 */
private fun tileAr(p: Photo): Float {
    val w = p.width ?: 0; val h = p.height ?: 0
    return if (w > 0 && h > 0) (w.toFloat() / h).coerceIn(0.5f, 2.5f) else 1f   // clamp extreme ratios; unknown size counts as square
}

/** Rows holding a fixed number of photos each; a row's height is the tallest tile's height
 *  when every tile gets an equal share of the row width. */
@Composable fun JustifiedRows(
    items: List<Photo>,
    targetRowHeight: Int,
    onOpen: (Int) -> Unit,
    onLong: (Photo) -> Unit,
    onReachEnd: () -> Unit = {},
    // Optional requester used when focus is brought back into the grid.
    restoreRequester: FocusRequester? = null,
    // Scroll state of the list, owned by the caller.
    listState: LazyListState,
) {
    var boxW by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    val gap = with(density) { 8.dp.toPx() }
    // This is used as the chunk size, so it is the number of photos per row, not a pixel height.
    // Keeping it at least 1 stops chunked from failing on zero or negative values.
    val rowH = targetRowHeight.coerceAtLeast(1)
    // A width of 0 means the list has not been measured yet, so there are no rows until
    // onSizeChanged runs. Example: width 1008 px, gap 8 px and two photos with ratios 2 and 1 give
    // cellW 500 and heights 250 and 500, so the row is 500 px tall.
    val rows = remember(items, boxW, targetRowHeight) {
        if (boxW <= 0 || items.isEmpty()) emptyList()
        else items.chunked(rowH) { row ->
            val cellW = (boxW - gap * (row.size - 1)) / row.size
            // the tile with the smallest aspect ratio at the shared cell width sets the row height
            val h = row.maxOf { p -> cellW / tileAr(p) }
            row to h
        }
    }
    // Infinite-load trigger: calls onReachEnd when the last visible row comes near the end of the rows.
    LaunchedEffect(listState, rows.size) {
        snapshotFlow {
            // This is 0 when nothing is laid out.
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        }.collect { lastVisible ->
            if (lastVisible >= rows.size - 5) onReachEnd()
        }
    }
    val scope = rememberCoroutineScope()
    // Per-tile focus requesters, reset whenever items change.
    val gridRequesters = remember(items) {
        mutableStateMapOf<Any, FocusRequester>()
    }
    // Layout info of a row if it is currently visible.
    fun rowInfo(i: Int): LazyListItemInfo? =
        listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == i }
    // onSizeChanged reports pixels, which matches gap and the row heights computed above.
    LazyColumn(
        Modifier.fillMaxSize().onSizeChanged { boxW = it.width },
        state = listState,
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each key is the id of the row's first photo, so those ids must be distinct or the list
        // throws.
        itemsIndexed(rows, key = { _, (row) -> row.first().id }) { ri, (row, rowItemH) ->
            val rowDensity = LocalDensity.current
            Row(
                Modifier.fillMaxWidth().height(with(rowDensity) { rowItemH.toDp() }),
                horizontalArrangement = Arrangement.spacedBy(with(rowDensity) { gap.toDp() }),
            ) {
                row.forEach { p ->
                    val i = items.indexOf(p)   // index into items, passed to onOpen
                    // A tile gets a requester only when restoreRequester is set and the map holds
                    // one for this id. The map is emptied whenever items changes.
                    val tileRequester = if (restoreRequester != null) gridRequesters[p.id] else null
                    // Focusing a tile whose row is not in the visible layout scrolls to that row
                    // with animation. Each tile is its clamped ratio times the shared row height
                    // wide.
                    Box(
                        Modifier
                            .width(with(rowDensity) { (tileAr(p) * rowItemH).toDp() })
                            .onFocusChanged {
                                // bring a focused row into view when it is not visible
                                if (it.isFocused && rowInfo(ri) == null) scope.launch { listState.animateScrollToItem(ri) }
                            },
                    ) {
                        PhotoTile(p, Modifier.fillMaxSize().then(if (tileRequester != null) Modifier.focusRequester(tileRequester) else Modifier), onClick = { onOpen(i) }, onLongClick = { onLong(p) })
                    }
                }
            }
        }
    }
}
