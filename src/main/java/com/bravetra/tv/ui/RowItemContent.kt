/*
 * Draws one row of a photo grid as item content for a lazy list, sizing the tiles so the row fills
 * the measured box width. It also catches up and down key presses to move focus between rows. Each
 * tile keeps its FocusRequester in the shared rowFr map under rowIdx * cols + colIdx. Vertical
 * navigation scrolls the list to the neighbouring row, then looks up the target tile's requester
 * in that map. The first photo in photos also gets firstFr so other code can focus it directly.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import com.bravetra.tv.data.Photo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RowItemContent(
    private val rowItems: List<Pair<List<Photo>, Float>>,
    private val gapPx: Float,
    private val boxWState: MutableState<Float>,
    private val rows: List<Pair<List<Photo>, Float>>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val rowFr: SnapshotStateMap<Int, FocusRequester>,
    private val cols: Int,
    private val photos: List<Photo>,
    private val firstFr: FocusRequester,
    private val onOpen: (Int) -> Unit,
    private val onLong: (Photo) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        rowIdx: Int,
    ) {
            val row = rowItems[rowIdx].first
            val rowTileCount = row.size
            // Splits the width left after the gaps evenly, for example (1000 - 8 * 2) / 3 = 328
            // for three tiles; an empty row gives a non-finite width but draws no tiles.
            val tileW = (boxWState.value - gapPx * (rowTileCount - 1)) / rowTileCount
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEachIndexed { colIdx, photo ->
                    val aspect = tileAr(photo)
                    val w = tileW.toInt().coerceAtLeast(1)
                    // Height follows from the tile's aspect value, for example 328 / 1.5 = 218;
                    // both sizes are kept at least 1.
                    val h = (tileW / aspect).toInt().coerceAtLeast(1)
                    // Row 2, column 1 with cols 4 gives key 9; keys stay unique only while no row
                    // holds more than cols tiles.
                    val tileKey = rowIdx * cols + colIdx
                    // getOrPut returns the same requester on every recomposition, so navigation
                    // from other rows finds it.
                    val myFr = rowFr.getOrPut(tileKey) { FocusRequester() }
                    Box(
                        Modifier.onPreviewKeyEvent { e ->
                            if (e.type != KeyEventType.KeyDown) {
                                return@onPreviewKeyEvent false
                            }
                            when (e.key) {
                                Key.DirectionDown -> {
                                    if (rowIdx < rows.size - 1) {
                                        // Clamps the column to the shorter neighbour row; column 3
                                        // moving to a two-tile row lands on column 1.
                                        val targetCol = minOf(colIdx, rows[rowIdx + 1].first.lastIndex)
                                        // Bring the next row into view, then focus the matching tile in it.
                                        coroutineScope.launch {
                                            val targetRow = rowIdx + 1
                                            // animateScrollToItem suspends until the scroll ends,
                                            // so the target row is composed before its requester
                                            // is looked up; the -gapPx offset leaves a gap above
                                            // the row.
                                            listState.animateScrollToItem(targetRow, -gapPx.toInt())
                                            // If the target tile has no registered requester, the
                                            // safe call skips the focus request.
                                            rowFr[targetRow * cols + targetCol]?.requestFocus()
                                        }
                                        // Consuming the event stops the default focus search from
                                        // also moving focus.
                                        return@onPreviewKeyEvent true
                                    }
                                }

                                Key.DirectionUp -> {
                                    if (rowIdx > 0) {
                                        val targetCol = minOf(colIdx, rows[rowIdx - 1].first.lastIndex)
                                        // Bring the previous row into view, then focus the matching tile in it.
                                        coroutineScope.launch {
                                            val targetRow = rowIdx - 1
                                            listState.animateScrollToItem(targetRow, -gapPx.toInt())
                                            rowFr[targetRow * cols + targetCol]?.requestFocus()
                                        }
                                        return@onPreviewKeyEvent true
                                    }
                                }
                            }
                            // Other keys, and Up or Down at the top or bottom row, are left to
                            // default handling.
                            false
                        },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // onOpen receives the first index in photos equal to this photo, or -1 if
                        // none matches.
                        PhotoTile(
                            photo = photo,
                            onClick = {
                                onOpen(photos.indexOf(photo))
                            },
                            onLongClick = {
                                onLong(photo)
                            },
                            focusRequester = if (photos.isNotEmpty() &&
                                photo.id == photos.first().id
                            ) firstFr else null,
                            extraFocusRequester = myFr,
                            fixedSize = w to h,
                        )
                    }
                }
            }
    }
}
