/*
 * Builds the TV gallery screen: a bar with filters, search and search-mode toggles, a row of
 * recent-search chips, then either justified rows or a staggered grid of photos, with an actions
 * menu on top. The paging state lives in remembered holders here and is filled by loadPage, which
 * both layouts and the effects call to fetch more. Three effects share that state: one reloads
 * from page 1 whenever the filters or search tick change, one sets focus once photos arrive, and
 * one watches the grid's last visible index for infinite scroll. The two FocusRequesters are
 * passed into the layouts so these effects can move D-pad focus onto a tile.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravetra.tv.Prefs
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * onOpenViewer and onTileBounds are passed through to the layouts and the menu. The gs fields
 * returning and focusIndex drive focus restore when coming back from the viewer.
 */
@Composable
fun GalleryScreen(
    gs: GalleryState,
    onOpenViewer: (List<Int>, Int, suspend (Int) -> List<Int>) -> Unit,
    onTileBounds: ((Int, Double, Double) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Read once per composition and handed to gridContent; the layout choice further down reads
    // Prefs.galleryLayout again.
    val isGrid = Prefs.galleryLayout == "grid"

    // These holders are owned here and written by loadPage, so the bar count, layouts and effects
    // all see the same list, total and page number.
    val photos = remember { mutableStateOf<List<Photo>>(emptyList()) }
    val total = remember { mutableStateOf(0) }
    val pageNum = remember { mutableStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val menuPhoto = remember { mutableStateOf<Photo?>(null) }
    val gridState = rememberLazyStaggeredGridState()
    val rowsListState = remember { LazyListState() }
    // Viewport size of the grid; the column count follows it.
    val viewport = remember { mutableStateOf(IntSize.Zero) }

    // The collector updates viewport whenever the grid's size changes, which recomputes cols;
    // until the first layout it is IntSize.Zero.
    LaunchedEffect(gridState) {
        snapshotFlow { gridState.layoutInfo.viewportSize }.collect { viewport.value = it }
    }
    val cols = galleryColsFor(viewport.value)

    val initialFocusRequester = remember { FocusRequester() }
    val galleryRoot = LocalView.current
    val returnFocusRequester = remember { FocusRequester() }
    val tileMap = remember { mutableStateMapOf<Int, Int>() }
    // Guards the photos effect so its focus work runs only once per screen instance, even after a
    // reset briefly empties the list.
    val autoFocused = remember { mutableStateOf(false) }
    // The 8 dp gap in pixels, matching the grid's spacing, for gridContent's tile measurements.
    val gapPx = with(LocalDensity.current) { 8.dp.toPx() }

    // A reset requests page 1; otherwise the page after pageNum, so with pageNum 3 it loads page
    // 4.
    fun load(reset: Boolean) = loadPage(
        scope, loading, error, gs, context, total, photos, pageNum, if (reset) 1 else pageNum.value + 1, reset,
    )

    // On every filter or search change: reload from page 1, scroll both layouts to the top,
    // reclaim D-pad focus for the view and put focus on the first tile.
    LaunchedEffect(gs.sort, gs.typeFile, gs.album, gs.similarTo, gs.searchTick) {
        load(reset = true)
        // Each scroll is capped at 400 ms so a scroll that never finishes cannot hold back the
        // focus steps below.
        withTimeoutOrNull(400) { gridState.scrollToItem(0) }
        withTimeoutOrNull(400) { rowsListState.scrollToItem(0) }
        delay(250)
        // Puts focus back into the Compose view before targeting a tile inside it.
        galleryRoot.requestFocusFromTouch()
        var claimed = false
        // Tries eight times, 120 ms apart (about one second), because requestFocus throws while
        // the requester's tile is not yet composed after the reload.
        repeat(8) {
            claimed = try {
                initialFocusRequester.requestFocus()
                true
            } catch (e: Exception) {
                false
            }
            delay(120)
        }
    }
    // Once photos arrive: focus the first tile, or, when returning from the viewer, load pages
    // up to the saved index, scroll it into view and give it focus.
    LaunchedEffect(photos.value.isNotEmpty()) {
        // The key is a Boolean, so this restarts only when the list flips between empty and
        // non-empty, not on every page appended.
        if (autoFocused.value || photos.value.isEmpty()) return@LaunchedEffect
        autoFocused.value = true
        delay(250)
        if (!gs.returning) {
            runCatching { initialFocusRequester.requestFocus() }
            return@LaunchedEffect
        }
        // Pages forward until the saved index is loaded or everything is loaded, at most 40 rounds
        // of 150 ms. With focusIndex 130, 100 photos and total 500, it loads the next page and
        // checks again; when loading is in flight it only waits.
        for (attempt in 0 until 40) {
            if (gs.focusIndex < photos.value.size || photos.value.size >= total.value) break
            if (loading.value) {
                delay(150)
                continue
            }
            load(reset = false)
            delay(150)
        }
        // Clamps to the loaded range: with focusIndex 130 but only 80 photos, the target is 79.
        val target = gs.focusIndex.coerceIn(0, photos.value.lastIndex)
        withTimeoutOrNull(400) { gridState.scrollToItem(target) }
        var focused = false
        // Up to five attempts 200 ms apart; once one succeeds, focused skips the rest.
        repeat(5) {
            if (!focused) {
                delay(200)
                focused = try {
                    returnFocusRequester.requestFocus()
                    true
                } catch (e: Exception) {
                    false
                }
            }
        }
        // Cleared so later list refills take the plain first-tile path.
        gs.returning = false
    }
    // Infinite scroll: fetch more when the last visible grid item nears the end.
    LaunchedEffect(gridState, gs.sort, gs.typeFile, gs.album, gs.similarTo) {
        // Emits the last visible item's index, or 0 when nothing is laid out. With 100 photos and
        // total 300, index 76 meets the 24-item threshold and loads the next page; the loading
        // check stops duplicate requests while a page is in flight.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { idx ->
                if (!loading.value && photos.value.isNotEmpty() && photos.value.size < total.value &&
                    idx >= photos.value.size - 24) {
                    load(reset = false)
                }
            }
    }

    // Bumped after history changes so the remember keyed on it rereads Prefs.searchHistory.
    val histTick = remember { mutableStateOf(0) }
    val searchFocused = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        // Filters, search field, search-mode toggles and the photo count on one row.
        Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            FilterButton(gs.sort, gs.typeFile, gs.album, gs.similarTo)
            Spacer(Modifier.width(8.dp))
            // hasFocus is true when the field or any child has focus; it decides whether the
            // history row shows.
            Box(Modifier.weight(1f).onFocusEvent { searchFocused.value = it.hasFocus }) {
                TvTextField(gs.search, { gs.search = it },
                    if (gs.semantic) "🧠 Опишите сцену…" else "🔍 Поиск…",
                    Modifier.fillMaxWidth(),
                    onDone = { onKeyboardDone(keyboard, gs, histTick) },
                    singleLine = true)
            }
            // Search-mode toggles: regular / semantic.
            Spacer(Modifier.width(6.dp))
            // The two toggles read opposite values of gs.semantic, so exactly one is checked.
            MiniToggle(
                icon = Icons.Filled.Search,
                checked = !gs.semantic,
                label = "Обычный поиск",
                onClick = { onSemanticOff(keyboard, gs, histTick) },
            )
            Spacer(Modifier.width(6.dp))
            MiniToggle(
                icon = Icons.Filled.AutoFixHigh,
                checked = gs.semantic,
                label = "Семантический поиск",
                onClick = { onSemanticOn(keyboard, gs, histTick) },
            )
            Spacer(Modifier.width(8.dp))
            // Total photo count, only on screens wide enough for it.
            if (LocalConfiguration.current.screenWidthDp >= 500) {
                Text("${total.value} фото", color = textHint, fontSize = 14.sp, maxLines = 1)
            }
        }

        // Recent searches for the current mode, shown while the search field is focused or
        // once a search has been committed.
        val hist = remember(gs.semantic, histTick.value) { Prefs.searchHistory(gs.semantic) }
        // Shown only when there is history and the field is focused or a non-blank search has been
        // committed.
        if (hist.isNotEmpty() && (searchFocused.value || gs.searchCommitted.isNotBlank())) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Недавние:", color = textHint, fontSize = 13.sp)
                hist.forEach { q ->
                    TvChip(label = q, selected = q == gs.search.trim()) {
                        onHistoryChip(gs, q, keyboard, histTick)
                    }
                }
                TvChip(label = "Очистить", selected = false) {
                    // Clearing bumps histTick so hist is recomputed as empty and the row goes
                    // away.
                    Prefs.clearSearchHistory(gs.semantic); histTick.value++
                }
            }
        }

        error.value?.let { StatusLine(it, accent) }

        // The empty state needs loading to be false, so a first load shows the layout with its
        // spinner instead of a "no photos" message.
        if (photos.value.isEmpty() && !loading.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(Modifier.padding(horizontal = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error.value ?: "Нет фото", color = textHint, fontSize = 16.sp)
                    val ring = ApiClient.ringText()
                    if (ring.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(ring, color = textHint, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        } else if (Prefs.galleryLayout == "rows") {
            JustifiedRows(photos.value, cols,
                { i -> openAt(gs, context, onOpenViewer, photos, i) },
                { menuPhoto.value = it },
                {
                    // Same guard as the grid's infinite-scroll collector: no request while
                    // loading, on an empty list or when all photos are in.
                    if (!loading.value && photos.value.isNotEmpty() && photos.value.size < total.value) {
                        load(reset = false)
                    }
                },
                initialFocusRequester,
                rowsListState)
        } else {
            // Grid content fills the full height; the small loading spinner overlays the top-right corner.
            Box(Modifier.fillMaxSize()) {
                // The column count comes from the viewport size collected above.
                LazyVerticalStaggeredGrid(columns = StaggeredGridCells.Fixed(cols),
                    modifier = Modifier.fillMaxSize(), state = gridState,
                    verticalItemSpacing = 8.dp, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    gridContent(photos, scope, gridState, gapPx, tileMap, initialFocusRequester, gs,
                        returnFocusRequester, onTileBounds, isGrid, context, onOpenViewer, menuPhoto)
                }
                if (loading.value) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                        .size(20.dp), color = accent, strokeWidth = 2.dp)
                }
            }
        }
    }

    // A non-null menuPhoto shows the menu; dismissing sets it back to null, which removes it.
    menuPhoto.value?.let { p ->
        PhotoActionsMenu(
            photo = p, onDismiss = { menuPhoto.value = null },
            onOpen = onOpenViewer,
            onSearch = { by -> onMenuSearch(keyboard, gs, by) },
            onIndex = { id -> onMenuIndex(keyboard, gs, id) },
        )
    }
}

/**
 * File-private sizing for row pills: 8 dp rounded corners and a 38 dp height.
 */
private val RowPillShape = RoundedCornerShape(8.dp)
private val RowPillHeight = 38.dp
