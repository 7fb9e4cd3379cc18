/*
 * Renders one tile of the staggered photo grid and wires its input. Each tile reads its photo by
 * position, routes preview key events through GalleryKeyHandler, and gives PhotoTile a click
 * action that opens the viewer, a long-press action that sets the menu photo, and an optional map
 * action. All tiles share tileRequesters, one FocusRequester per index, while galleryState decides
 * which tile takes restored focus.
 */
package com.bravetra.tv.ui

import android.content.Context

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.bravetra.tv.data.Photo

import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalFoundationApi::class)
class GalleryItemContent(
    private val items: List<Photo>,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyStaggeredGridState,
    private val vGapPx: Float,
    private val tileRequesters: SnapshotStateMap<Int, FocusRequester>,
    private val firstTileRequester: FocusRequester,
    private val galleryState: GalleryState,
    private val restoreRequester: FocusRequester,
    private val onOpenMapAt: ((Int, Double, Double) -> Unit)?,
    private val galleryGrid: Boolean,
    private val itemsState: MutableState<List<Photo>>,
    private val context: Context,
    private val onOpenViewer: (List<Int>, Int, suspend (Int) -> List<Int>) -> Unit,
    private val menuPhotoState: MutableState<Photo?>,
) : @Composable (LazyStaggeredGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        val photo = items[index]
        // Preview events reach this handler before the tile's own key handling, so grid navigation
        // can act first.
        val onKey = Modifier.onPreviewKeyEvent(GalleryKeyHandler(index, coroutineScope, gridState, vGapPx, tileRequesters))

        Box(modifier = onKey) {
            // getOrPut keeps the same requester for an index across recompositions, so other tiles
            // can move focus here by index.
            val requester = tileRequesters.getOrPut(index) { FocusRequester() }
            // The first tile gets the initial focus; the remembered tile gets it when returning to the gallery.
            val focusOverride = when {
                // Index 0 is checked first, so it keeps firstTileRequester even when the restored
                // focus points at it.
                index == 0 -> firstTileRequester
                // focusIndex is clamped to the current list, e.g. 12 with ten photos becomes 9.
                galleryState.returning &&
                    index == galleryState.focusIndex.coerceIn(0, itemsState.value.lastIndex) -> restoreRequester
                else -> null
            }
            // A map action exists only when the callback and both coordinates are non-null.
            val mapAction = onOpenMapAt?.let { callback ->
                photo.latitude?.let { lat -> photo.longitude?.let { lon -> PhotoLocationCallback(callback, photo, lat, lon) } }
            }

            PhotoTile(
                photo = photo, onClick = OpenViewerAction(index, galleryState, context, onOpenViewer, itemsState),
                onLongClick = ShowMenuAction(photo, menuPhotoState), onMapClick = mapAction,
                extraFocusRequester = focusOverride, focusRequester = requester, square = galleryGrid,
            )
        }
    }
}
