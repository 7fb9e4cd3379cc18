/*
 * Shows a list of items in one of three layouts picked by a settings value. "rows" splits the
 * items into fixed-size chunks inside a LazyColumn, sizing each cell by hand. Any other value uses
 * a staggered grid: "grid" gives square cells, and anything else gives cells shaped by each item's
 * ratio. The column count comes from the caller or from galleryColsFor, which uses the box size
 * recorded by onSizeChanged. Each layout watches its last visible index and calls onReachEnd near
 * the end, so the caller can append items.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.bravetra.tv.Prefs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Column count from settings: the landscape value when the box is wider than tall,
 * otherwise the portrait value. Falls back to the screen orientation while the box
 * has no size yet.
 */
@Composable
fun galleryColsFor(size: IntSize): Int =
    if (size.width > 0 && size.height > 0) {
        // Only a strictly wider box counts as landscape, so a 1000x1000 box uses the portrait
        // count.
        if (size.height < size.width) Prefs.galleryColsLandscape else Prefs.galleryColsPortrait
    } else {
        val cfg = LocalConfiguration.current
        if (cfg.screenHeightDp < cfg.screenWidthDp) Prefs.galleryColsLandscape else Prefs.galleryColsPortrait
    }

/**
 * Shared grid / masonry / adaptive-rows chrome for photo+folder lists.
 * `arOf(item)` provides the aspect ratio used by masonry and rows layouts
 * (unused by the square-cell grid mode).
 * `cols` lets a caller pin the column count;
 * when null it follows global settings.
 * `onReachEnd` fires when the user scrolls near the last items, for lazy loading more.
 */
@Composable
fun <T> PhotoList(
    items: List<T>,
    keyOf: (T) -> Any,
    modifier: Modifier = Modifier,
    arOf: (T) -> Float? = { null },
    cols: Int? = null,
    onReachEnd: (() -> Unit)? = null,
    content: @Composable (item: T, cellModifier: Modifier) -> Unit,
) {
    val layout = Prefs.galleryLayout
    val density = LocalDensity.current
    // Starts at zero, so the first composition takes the screen orientation; the onSizeChanged
    // write below triggers a recomposition with the box's own shape.
    var parentSize by remember { mutableStateOf(IntSize.Zero) }
    val effectiveCols = cols ?: galleryColsFor(parentSize)
    // chunked and StaggeredGridCells.Fixed both need a positive count, so a setting of 0 becomes
    // one column.
    val colsResolved = effectiveCols.coerceAtLeast(1)
    Box(modifier = modifier.fillMaxSize().onSizeChanged { parentSize = it }) {
        if (layout == "rows") {
            // Rows of equal-width cells spanning the container width; each cell's
            // height follows its own aspect ratio.
            val spacing = 8.dp
            // Stays 0 until the LazyColumn is measured, so the first pass renders no rows and cell
            // widths are never computed from a zero width.
            var containerW by remember { mutableStateOf(0) }
            val gapPx = with(density) { spacing.toPx() }
            // Recomputed whenever the items, width or column count change; 10 items at 3 columns
            // give rows of 3, 3, 3 and 1.
            val rows = remember(items, containerW, colsResolved) {
                if (containerW <= 0 || items.isEmpty()) emptyList()
                else items.chunked(colsResolved)
            }
            val listState = rememberLazyListState()
            LazyColumn(
                modifier = Modifier.fillMaxSize().onSizeChanged { containerW = it.width },
                state = listState,
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(spacing),
            ) {
                // Keys are row positions, not item keys, so a row keeps its key when its items
                // shift.
                items(count = rows.size, key = { "row_$it" }) { rowIdx ->
                    val row = rows[rowIdx]
                    // The width left after the gaps is shared by the cells of this row: 1000 px,
                    // 20 px gaps and 3 cells give 320 px each, while a lone cell in a short last
                    // row spans all 1000 px.
                    val cellW = (containerW - gapPx * (row.size - 1)) / row.size
                    Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
                        for (photo in row) {
                            // A missing ratio counts as square; with the clamp, a 320 px cell
                            // ranges from 128 px (ratio 2.5) to 640 px tall (ratio 0.5).
                            val ar = (arOf(photo) ?: 1f).coerceIn(0.5f, 2.5f)
                            content(photo, Modifier.size(
                                with(density) { cellW.toInt().coerceAtLeast(1).toDp() },
                                with(density) { (cellW / ar).toInt().coerceAtLeast(1).toDp() }))
                        }
                    }
                }
            }
            LaunchedEffect(listState, items.size, colsResolved) {
                // Restarted when items.size or the column count changes, so the check uses the new
                // count after a load or a resize.
                // With 3 columns and 20 items, last visible row 5 gives 5*3+2 = 17 ≥ 16, which
                // calls onReachEnd.
                snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
                    .collect { idx ->
                        // Visible index counts rows; compare the last item of that row.
                        if (items.isNotEmpty() && idx * colsResolved + colsResolved - 1 >= items.size - 4) onReachEnd?.invoke()
                    }
            }
        } else {
            val gridState = rememberLazyStaggeredGridState()
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(colsResolved),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                verticalItemSpacing = 8.dp,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // keyOf must give each item a distinct key, since the lazy grid rejects duplicate
                // keys.
                items(count = items.size, key = { idx -> keyOf(items[idx]) }) { idx ->
                    val photo = items[idx]
                    // "grid" ignores arOf entirely; other layouts clamp the ratio to 0.55..2, a
                    // narrower range than rows mode uses.
                    val cellModifier = if (layout == "grid") {
                        Modifier.fillMaxWidth().aspectRatio(1f)
                    } else {
                        val ar = (arOf(photo) ?: 1f).coerceIn(0.55f, 2f)
                        Modifier.fillMaxWidth().aspectRatio(ar)
                    }
                    content(photo, cellModifier)
                }
            }
            LaunchedEffect(gridState, items.size) {
                // Here the index counts items, so with 20 items loading starts once item 16 is
                // visible; an empty list falls back to 0 and is skipped by the isNotEmpty check.
                snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
                    .collect { idx -> if (items.isNotEmpty() && idx >= items.size - 4) onReachEnd?.invoke() }
            }
        }
    }
}
