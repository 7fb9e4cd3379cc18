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

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import coil.compose.AsyncImage
import com.bravetra.tv.Prefs
import com.bravetra.tv.SlideshowShortcut
import com.bravetra.tv.data.Photo
import com.bravetra.tv.data.PhotoList
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.net.SlideshowFeed
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * onOpenViewer and onOpenMapAt are passed through to the layouts and the menu. The gs fields
 * returning and focusIndex drive focus restore when coming back from the viewer.
 */
@Composable
fun GalleryScreen(
    gs: GalleryState,
    onOpenViewer: (List<Int>, Int, suspend (Int) -> List<Int>) -> Unit,
    onOpenMapAt: ((Int, Double, Double) -> Unit)? = null,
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
    val tileMap = remember { mutableStateMapOf<Int, FocusRequester>() }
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

    // On every filter or search change: reload from page 1, scroll the shown layout to the top,
    // reclaim D-pad focus for the view and put focus on the first tile.
    LaunchedEffect(gs.sort, gs.typeFile, gs.album, gs.similarTo, gs.searchTick) {
        load(reset = true)
        // A screen made anew on the way back from the viewer leaves the focus to the photos effect
        // below, which focuses the opened tile.
        if (gs.returning && !autoFocused.value) return@LaunchedEffect
        // Each scroll is capped at 400 ms so a scroll that never finishes cannot hold back the
        // focus steps below. Only the shown layout is scrolled: the other one was never laid out,
        // and its scroll would wait for a first layout that no timeout cancels.
        if (Prefs.galleryLayout == "rows") withTimeoutOrNull(400) { rowsListState.scrollToItem(0) }
        else withTimeoutOrNull(400) { gridState.scrollToItem(0) }
        delay(250)
        // Puts focus back into the Compose view before targeting a tile inside it.
        galleryRoot.requestFocusFromTouch()
        var claimed = false
        // Tries up to eight times, 120 ms apart (about one second), because requestFocus throws
        // while the requester's tile is not yet composed after the reload; stops once it succeeds.
        repeat(8) {
            if (claimed) return@repeat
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
        if (Prefs.galleryLayout == "rows") withTimeoutOrNull(400) { rowsListState.scrollToItem(target / cols.coerceAtLeast(1)) }
        else withTimeoutOrNull(400) { gridState.scrollToItem(target) }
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
                    onSubmit = { commitSearch(keyboard, gs, histTick) })
            }
            // Search-mode toggles: regular / semantic.
            Spacer(Modifier.width(6.dp))
            // The two toggles read opposite values of gs.semantic, so exactly one is checked.
            MiniToggle(
                icon = Icons.Filled.Search,
                selected = !gs.semantic,
                desc = "Обычный поиск",
                onClick = { onSemanticOff(keyboard, gs, histTick) },
            )
            Spacer(Modifier.width(6.dp))
            MiniToggle(
                icon = Icons.Filled.AutoFixHigh,
                selected = gs.semantic,
                desc = "Семантический поиск",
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
                rowsListState,
                if (gs.returning) gs.focusIndex.coerceAtMost(photos.value.lastIndex) else -1,
                returnFocusRequester)
        } else {
            // Grid content fills the full height; the small loading spinner overlays the top-right corner.
            Box(Modifier.fillMaxSize()) {
                // The column count comes from the viewport size collected above.
                LazyVerticalStaggeredGrid(columns = StaggeredGridCells.Fixed(cols),
                    modifier = Modifier.fillMaxSize(), state = gridState,
                    verticalItemSpacing = 8.dp, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    gridContent(photos, scope, gridState, gapPx, tileMap, initialFocusRequester, gs,
                        returnFocusRequester, onOpenMapAt, isGrid, context, onOpenViewer, menuPhoto)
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
            onOpenViewer = onOpenViewer,
            onThisDay = { day -> onMenuSearch(keyboard, gs, day) },
            onShowSimilar = { id -> onMenuSimilar(keyboard, gs, id) },
        )
    }
}

/** Grid tiles: one GalleryItemContent per photo, keyed by photo id. */
private fun LazyStaggeredGridScope.gridContent(
    photos: MutableState<List<Photo>>, scope: CoroutineScope, gridState: LazyStaggeredGridState, gapPx: Float,
    tileMap: SnapshotStateMap<Int, FocusRequester>, initialFR: FocusRequester, gs: GalleryState, returnFR: FocusRequester,
    onOpenMapAt: ((Int, Double, Double) -> Unit)?, isGrid: Boolean, context: Context,
    onOpenViewer: (List<Int>, Int, suspend (Int) -> List<Int>) -> Unit, menuPhoto: MutableState<Photo?>,
) = items(photos.value.size, key = { photos.value[it].id }) {
    GalleryItemContent(photos.value, scope, gridState, gapPx, tileMap, initialFR, gs, returnFR, onOpenMapAt, isGrid,
        photos, context, onOpenViewer, menuPhoto)(this, it)
}

/** Filter pill: sums up sort, type, album and «similar to»; a click opens the filters menu. */
@Composable
private fun FilterButton(sort: String, typeFile: String?, album: String?, similarTo: Int?) =
    TvChip("☰ " + listOfNotNull(sort, typeFile, album, similarTo?.let { "≈ #$it" }).joinToString(" · ")) {
        NavMenu.requestOpen()
    }

/** Commits the typed search: hides the keyboard, adds it to this mode's history and reloads. */
private fun commitSearch(keyboard: SoftwareKeyboardController?, gs: GalleryState, histTick: MutableState<Int>) {
    keyboard?.hide()
    gs.searchCommitted = gs.search.trim()
    Prefs.rememberSearch(gs.searchCommitted, gs.semantic)
    histTick.value++
    gs.searchTick++
}

/** Search-mode toggles: a committed search runs again in the new mode; the chips follow the mode. */
private fun onSemanticOff(keyboard: SoftwareKeyboardController?, gs: GalleryState, histTick: MutableState<Int>) {
    keyboard?.hide()
    gs.semantic = false
    if (gs.searchCommitted.isNotBlank()) gs.searchTick++
    histTick.value++
}

private fun onSemanticOn(keyboard: SoftwareKeyboardController?, gs: GalleryState, histTick: MutableState<Int>) {
    keyboard?.hide()
    gs.semantic = true
    if (gs.searchCommitted.isNotBlank()) gs.searchTick++
    histTick.value++
}

/** A history chip searches for its query again. */
private fun onHistoryChip(gs: GalleryState, q: String, keyboard: SoftwareKeyboardController?, histTick: MutableState<Int>) {
    gs.search = q
    commitSearch(keyboard, gs, histTick)
}

/** «Same day» from the actions menu: searches for the day key. */
private fun onMenuSearch(keyboard: SoftwareKeyboardController?, gs: GalleryState, day: String) {
    keyboard?.hide()
    gs.search = day
    gs.searchCommitted = day
    gs.searchTick++
}

/** «Similar» from the actions menu: filters the gallery by that photo. */
private fun onMenuSimilar(keyboard: SoftwareKeyboardController?, gs: GalleryState, id: Int) {
    keyboard?.hide()
    gs.similarTo = id
}

/** Long press on a tile: the photo whose actions menu shows. */
internal fun setMenuPhoto(state: MutableState<Photo?>, photo: Photo) { state.value = photo }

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
 * Opens the viewer at tile `i` with the current ids and a page loader that fetches the 50 ids of a
 * given page (the gallery's page size) under the same sort, type, album and search filters.
 */
fun openAt(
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
            val l = ApiClient.listPhotos(off, 50, album = album, typeFile = type, search = search, similarTo = g.similarTo, sort = sort)
            l.items.map { it.id }
        } else {
            ApiClient.semanticSearch(search, off, 50, typeFile = type).items.map { it.id }
        }
    }
}

private fun readFocusBooleanState(state: MutableState<Boolean>): Boolean = state.value
private fun writeFocusBooleanState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

suspend fun focusTile(
    grid: LazyStaggeredGridState, gapPx: Float, tileRequesters: SnapshotStateMap<Int, FocusRequester>, i: Int,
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
        // A tile running past the bottom is scrolled up by its overshoot plus `gapPx` pixels; a
        // tile above the top is scrolled back by its negative offset.
        if (bottom > viewport) runCatching { grid.animateScrollBy((bottom - viewport) + gapPx) }
        else if (item.offset.y < 0) runCatching { grid.animateScrollBy(item.offset.y.toFloat()) }
    }
    var ok = false
    // Each failed attempt waits 60 ms, so a tile that never takes focus costs up to 300 ms and
    // then is silently given up.
    repeat(5) {
        if (!ok) {
            ok = try {
                (tileRequesters.getOrPut(i) { FocusRequester() }).requestFocus(); true
            } catch (e: Exception) {
                false
            }
            if (!ok) delay(60)
        }
    }
}

// The visible tile directly below `i`: overlapping it horizontally by more than 8px and starting
// at or below its bottom edge, nearest first. Returns null if no such tile is visible.
fun tileBelow(grid: LazyStaggeredGridState, i: Int): Int? {
    val layout = grid.layoutInfo
    val vis = layout.visibleItemsInfo
    val cur = vis.firstOrNull { it.index == i } ?: return null
    val curLeft = cur.offset.x
    val curRight = cur.offset.x + cur.size.width
    return vis
        .filter { it.index != i && it.offset.x < curRight - 8 && (it.offset.x + it.size.width) > curLeft + 8 && it.offset.y >= cur.offset.y + cur.size.height - 8 }
        .minByOrNull { it.offset.y }?.index
}

/*
 * Loads gallery pages from ApiClient into Compose state holders and picks D-pad neighbours among a
 * staggered grid's visible tiles. loadPage reads the query from GalleryState and writes total,
 * items and page. It uses loadingS as a single-flight guard, so only one fetch runs at a time, and
 * failures land in errorS. tileNeighbor sees only the tiles in the grid's current layout, so
 * off-screen tiles are never chosen.
 */
// --- D-pad tile navigation for a staggered grid -------------------------------
/**
 * D-pad step from tile [idx] to the next tile visually adjacent in [dir]
 * (-1 = left, +1 = right). Works purely from Compose's measured item offsets, so
 * it needs no knowledge of the column count: the target is the nearest tile
 * whose horizontal gap is minimal, broken by the largest vertical-overlap band,
 * then by closest top edge. Returns null at the grid edge or when [idx] isn't a
 * visible tile.
 */
fun tileNeighbor(state: LazyStaggeredGridState, idx: Int, dir: Int): Int? {
    val info = state.layoutInfo.visibleItemsInfo
    val me = info.firstOrNull { it.index == idx } ?: return null
    val others = info.filter { it.index != idx }
    val mLeft = me.offset.x
    val mRight = me.offset.x + me.size.width
    val mTop = me.offset.y
    val mBottom = me.offset.y + me.size.height

    // Candidates may overlap the current tile by up to 8 px, which absorbs spacing or rounding in
    // the measured offsets.
    val cand = if (dir < 0) others.filter { it.offset.x + it.size.width <= mLeft + 8 }
               else others.filter { it.offset.x >= mRight - 8 }
    if (cand.isEmpty()) return null

    val tolX = 8
    // The gap is normally non-negative but can reach -8 under that tolerance; for example, if me
    // spans x 100..300, a candidate starting at x 310 has a gap of 10.
    val gap = cand.map { if (dir < 0) mLeft - (it.offset.x + it.size.width) else it.offset.x - mRight }
    val minGap = gap.min()
    // Every candidate within 8 px of the smallest gap counts as the same column, so slightly
    // uneven columns are treated alike.
    val colBand = cand.indices.filter { gap[it] <= minGap + tolX }

    val overlap = colBand.map { i ->
        val c = cand[i]
        // This is the shared vertical span of the two tiles; zero or less means they sit in
        // different rows.
        minOf(mBottom, c.offset.y + c.size.height) - maxOf(mTop, c.offset.y)
    }
    val bestOverlap = overlap.indices.filter { overlap[it] > 0 }.maxByOrNull { overlap[it] }
    return if (bestOverlap != null) {
        cand[colBand[bestOverlap]].index
    } else {
        // With no overlapping tile, the closest top edge wins; with tops at 40 and 500 and mTop
        // 120, the tile at 40 is chosen.
        colBand.minByOrNull { abs(cand[it].offset.y - mTop) }?.let { cand[it].index }
    }
}

// --- Data loading (driven from GalleryState) ----------------------------------
fun loadPage(
    scope: kotlinx.coroutines.CoroutineScope,
    loadingS: MutableState<Boolean>, errorS: MutableState<String?>,
    gs: GalleryState, ctx: Context,
    totalS: MutableState<Int>, itemsS: MutableState<List<Photo>>, pageS: MutableState<Int>,
    p: Int, replace: Boolean
) {
    // A request arriving mid-load is dropped rather than queued, and is only reported through
    // ringSkip.
    if (loadingS.value) { ApiClient.ringSkip(p); return }
    loadingS.value = true; errorS.value = null
    scope.launch {
        try {
            ApiClient.ringGalleryReq(p, gs.sort, gs.typeFile, gs.album, gs.similarTo, gs.searchCommitted.trim().ifBlank { null }, gs.semantic)
            // Semantic search uses only the text, page and typeFile; sort, album and similarTo are
            // ignored on this path.
            val data: PhotoList = if (gs.semantic && gs.searchCommitted.trim().isNotBlank()) {
                ApiClient.semanticSearch(gs.searchCommitted.trim(), p, 50, gs.typeFile)
            } else {
                ApiClient.listPhotos(page = p, perPage = 50, sort = gs.sort, typeFile = gs.typeFile,
                    album = gs.album, search = gs.searchCommitted.trim().ifBlank { null }, similarTo = gs.similarTo)
            }
            totalS.value = data.total
            ApiClient.ringGalleryResp(p, data.total, data.items.size)
            // Appending dedupes by id and keeps the earlier copy, so overlap between pages cannot
            // duplicate tiles.
            itemsS.value = if (replace) data.items else (itemsS.value + data.items).distinctBy { it.id }
            pageS.value = p
            // Pre-warm Coil with the page just loaded.
            run {
                val loader = Coil.imageLoader(ctx)
                // Thumbnail prefetch runs in a child coroutine, so updating the state does not
                // wait on it.
                launch { data.items
                    .forEach { loader.enqueue(coil.request.ImageRequest.Builder(ctx).data(ApiClient.thumbnailUrl(it.id)).size(262).build()) } }
            }
        } catch (e: CancellationException) {
            ApiClient.ringCancel(p)
            // Rethrowing keeps cancellation propagating instead of reporting it as an error.
            throw e
        } catch (e: Exception) {
            Log.e("PhotoTV", "loadPage(p=$p) fail", e)
            errorS.value = e.message ?: e.toString()
        } finally { loadingS.value = false }
    }
}

/*
 * Draws one gallery tile for a photo or video. It loads the thumbnail if the photo has one,
 * otherwise the full file, and works out the tile's aspect ratio from the server's width and
 * height, then from the decoded image, falling back to 1:1. On top it stacks a GPS marker, a star
 * rating, a video play mark and a focus border. Size comes from the caller's modifier first, then
 * a fixed pixel size, then the chosen ratio. Each time the tile gains focus it bumps a shared
 * counter on NavMenu.
 */
/**
 * Passing modifier replaces all sizing, so square, fixedSize and the measured ratio are then
 * ignored. Long press goes through keyLongPress only when onLongClick is given; plain and long
 * clicks also go through combinedClickable.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoTile(

    photo: Photo,

    onClick: () -> Unit,

    onLongClick: (() -> Unit)? = null,

    onMapClick: (() -> Unit)? = null,

    focusRequester: FocusRequester? = null,
    // Второй реквестер для той же плитки.

    extraFocusRequester: FocusRequester? = null,

    // Фиксированная пропорция 1:1.

    square: Boolean = false,

    fixedSize: Pair<Int, Int>? = null,

    modifier: Modifier? = null,

    ) {

    // Mirrors the Box's focus state, so the border overlay is drawn only while the tile holds
    // focus.
    var focused by remember { mutableStateOf(false) }

    // Without a requester from the caller, the tile keeps its own, so the focusRequester modifier
    // always has one to attach.
    val focusReq = focusRequester ?: remember { FocusRequester() }

    // fixedSize is given in pixels, and density turns it into dp below.
    val density = LocalDensity.current

    // Если у фото есть thumbnail — грузим его, иначе сырой файл (полное качество, медленно).

    val imageUrl = if (photo.hasThumbnail == true) com.bravetra.tv.net.ApiClient.thumbnailUrl(photo.id)

    else com.bravetra.tv.net.ApiClient.photoFileUrl(photo.id)

    // Реальное соотношение файла. Если бэкэнд не отдаёт width/height — берём

    // AspectRatio после загрузки картинки через Coil (см. onSuccess ниже),

    // пока её нет — 1:1.

    // `square=true` — фиксированная 1:1, размеры файла не учитываются.

    val aspect: Float? = remember(photo.width, photo.height) {

    val w = photo.width ?: 0

    val h = photo.height ?: 0

    // The server ratio is clamped: 4000x1000 gives 4.0, cut to 2.0, and 1000x3000 gives about
    // 0.33, raised to 0.55. A missing or zero side gives null.
    if (w > 0 && h > 0) (w.toFloat() / h.toFloat()).coerceIn(0.55f, 2.0f) else null

    }

    // Keyed on photo.id, so a tile shown for another photo forgets the previous image's ratio.
    var loadedAr by remember(photo.id) { mutableStateOf<Float?>(null) }

    val ar: Float
    // Order of precedence: square wins, then the server ratio, then the ratio measured after
    // loading, then 1:1 until the image arrives.
    if (square) {
        ar = 1f
    } else if (aspect == null) {
        ar = loadedAr ?: 1f
    } else {
        ar = aspect
    }

    // fixedSize is read as width first, then height, both in pixels.
    val sized = modifier ?: if (fixedSize != null) {

    Modifier.size(with(density) { fixedSize.first.toDp() }, with(density) { fixedSize.second.toDp() })

    } else {

    Modifier.aspectRatio(ar)

    }

    Box(

    modifier = sized

    .clip(RoundedCornerShape(10.dp))

    .background(bgCard)

    .focusRequester(focusReq)

    .let { base ->

    if (extraFocusRequester != null) base.focusRequester(extraFocusRequester) else base

    }

    .onFocusChanged {

    focused = it.isFocused

    if (it.isFocused) {

    // The counter grows by one only when focus is gained, not when it is lost.
    NavMenu.focusTick = NavMenu.focusTick + 1

    }

    }

    .let { base -> if (onLongClick != null) base.keyLongPress(onLongClick) else base }

    .combinedClickable(

    onLongClick = onLongClick,

    onClick = onClick,

    ),

    ) {

    AsyncImage(

    model = imageUrl,

    contentDescription = photo.filename,

    contentScale = ContentScale.Crop,

    modifier = Modifier.fillMaxSize(),

    // onSuccess подаёт реальные intrinsic-dim загруженной картинки →

    // пишем aspect-ratio в loadedAr. Он используется, когда бэк

    // не отдал width/height.

    onSuccess = { result ->

    val drawable = result.result.drawable

    val w = drawable?.intrinsicWidth ?: 0

    val h = drawable?.intrinsicHeight ?: 0

    if (w > 0 && h > 0) {

    // Uses the same clamp as the server ratio. Writing this state recomposes the tile in its real
    // shape, which changes the layout only when the server gave no size, square is false, and
    // neither modifier nor fixedSize is set.
    loadedAr = (w.toFloat() / h.toFloat()).coerceIn(0.55f, 2.0f)

    }

    },

    )

    // Marker «У этой фотки есть координаты GPS». Тап по иконке вызывает

    // onMapClick. Показываем только если:

    // (1) лат/лон не null и

    // (2) передали onMapClick callback.

    if (photo.latitude != null && photo.longitude != null && onMapClick != null) {

    // The globe marker is focusable and clickable on its own, separate from the tile's click, and
    // only this marker calls onMapClick.
    androidx.compose.material3.Text(

    text = "🌐",

    fontSize = 13.sp,

    modifier = Modifier

    .align(Alignment.BottomStart)

    .padding(6.dp)

    .clip(androidx.compose.foundation.shape.CircleShape)

    .background(androidx.compose.ui.graphics.Color(0x99000000))

    .padding(3.dp)

    .focusable()

    .clickable { onMapClick.invoke() }

    .semantics { contentDescription = "Показать на карте" },

    )

    }

    // A null rating counts as zero; a rating of 3 shows three stars.
    val st = photo.star ?: 0

    if (st > 0) Text(

    text = "★".repeat(st),

    color = Color(0xFFFFD54F),

    fontSize = 12.sp,

    modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp),

    )

    // Only the exact string "video" gets the play mark.
    if (photo.typeFile == "video") {

    // Play-overlay только для видео.

    Text(

    text = "▶",

    color = Color.White,

    fontSize = 18.sp,

    modifier = Modifier

    .align(Alignment.TopEnd)

    .padding(6.dp),

    )

    }

    if (focused) {

    // Drawn last, so the border sits above the image and every marker.
    Box(

    modifier = Modifier

    .fillMaxSize()

    .border(2.dp, accent, RoundedCornerShape(10.dp)),

    )

    }

    }

}

/*
 * Lays photos out as a vertical lazy list of rows, each holding a fixed number of photos sized
 * from their aspect ratios and the measured list width. Measuring the list stores its pixel width,
 * which recomputes the row chunks and heights. Each row then sizes its tiles from that height.
 * Scrolling feeds a flow that calls onReachEnd near the end of the rows, and focusing a tile in an
 * off-screen row scrolls that row into view.
 */
/**
 * Width over height: 4000x1000 gives 4, which clamps to 2.5. A missing or non-positive side gives
 * 1.
 */
fun tileAr(p: Photo): Float {
    val w = p.width ?: 0; val h = p.height ?: 0
    return if (w > 0 && h > 0) (w.toFloat() / h).coerceIn(0.5f, 2.5f) else 1f   // clamp extreme ratios; unknown size counts as square
}

/** Rows holding a fixed number of photos each; a row's height is the tallest tile's height
 *  when every tile gets an equal share of the row width. */
@Composable fun JustifiedRows(
    items: List<Photo>,
    photosPerRow: Int,
    onOpen: (Int) -> Unit,
    onLong: (Photo) -> Unit,
    onReachEnd: () -> Unit = {},
    // Optional requester used when focus is brought back into the grid.
    firstTileRequester: FocusRequester? = null,
    // Scroll state of the list, owned by the caller.
    listState: LazyListState,
    // The tile at returnIndex carries returnRequester, so focus can come back to it from the viewer.
    returnIndex: Int = -1,
    returnRequester: FocusRequester? = null,
) {
    var boxW by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    val gap = with(density) { 8.dp.toPx() }
    // It is the chunk size; keeping it at least 1 stops chunked from failing on zero or negative values.
    val perRow = photosPerRow.coerceAtLeast(1)
    // A width of 0 means the list has not been measured yet, so there are no rows until
    // onSizeChanged runs. Example: width 1008 px, gap 8 px and two photos with ratios 2 and 1 give
    // cellW 500 and heights 250 and 500, so the row is 500 px tall.
    val rows = remember(items, boxW, photosPerRow) {
        if (boxW <= 0 || items.isEmpty()) emptyList()
        else items.chunked(perRow) { row ->
            val cellW = (boxW - gap * (row.size - 1)) / row.size
            // the tile with the smallest aspect ratio at the shared cell width sets the row height
            val h = row.maxOf { p -> cellW / tileAr(p) }
            row.toList() to h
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
                    // The first tile carries firstTileRequester, so the screen can focus it, and the
                    // tile returned to from the viewer carries returnRequester.
                    val tileRequester = if (i == 0) firstTileRequester else if (i == returnIndex) returnRequester else null
                    // Focusing a tile whose row is not in the visible layout scrolls to that row
                    // with animation. Each tile gets an equal share of the row width.
                    Box(
                        Modifier
                            .weight(1f)
                            .onFocusChanged {
                                // bring a focused row into view when it is not visible
                                if (it.isFocused && rowInfo(ri) == null) scope.launch { listState.animateScrollToItem(ri) }
                            },
                    ) {
                        PhotoTile(p, modifier = Modifier.fillMaxSize().then(if (tileRequester != null) Modifier.focusRequester(tileRequester) else Modifier), onClick = { onOpen(i) }, onLongClick = { onLong(p) })
                    }
                }
            }
        }
    }
}

/**
 * D-pad move between rows: scrolls to [targetRow] and focuses its tile at [targetCol], or the
 * row's last tile when the row is shorter; a row outside the list is ignored.
 */
internal suspend fun focusRowTile(
    listState: LazyListState, gapPx: Float, rowFr: SnapshotStateMap<Int, FocusRequester>, cols: Int,
    targetRow: Int, targetCol: Int, fromRow: Int,
) {
    if (targetRow < 0 || targetRow >= listState.layoutInfo.totalItemsCount) return
    listState.animateScrollToItem(targetRow, -gapPx.toInt())
    (targetCol downTo 0).firstNotNullOfOrNull { rowFr[targetRow * cols + it] }?.requestFocus()
}

/*
 * Draws a small rounded toggle button for a gallery row that shows its selected and focused
 * states. Focus is tracked locally so the button can draw an outline and brighten its icon, and
 * each time it gains focus it increments NavMenu.focusTick.
 */
private val RowPillShape = RoundedCornerShape(8.dp)
/**
 * Height is the same for every pill; only the width changes.
 */
private val RowPillHeight = 38.dp

@Composable
private fun MiniToggle(
    icon: ImageVector,
    selected: Boolean,
    desc: String,
    onClick: () -> Unit
) {
    // Set only by onFocusChanged below; it drives both the border and the icon tint.
    var focused by remember { mutableStateOf(false) }
    // Devices that report a touchscreen get 44dp width, others 40dp.
    val width = if (LocalContext.current.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
        44.dp else 40.dp
    Box(
        modifier = Modifier
            .size(width = width, height = RowPillHeight)
            .clip(RowPillShape)
            .background(if (selected) accent.copy(alpha = 0.4f) else bgCard.copy(alpha = 0.6f))
            .then(if (focused) Modifier.border(2.dp, accent, RowPillShape) else Modifier)
            .onFocusChanged {
                focused = it.isFocused
                // Runs only when focus is gained, not when it is lost.
                if (it.isFocused) NavMenu.focusTick++ // bump the shared focus counter
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon is bright if the button is either selected or focused.
        Icon(
            icon, contentDescription = desc,
            modifier = Modifier.size(20.dp),
            tint = if (selected || focused) textPrimary else textSecondary
        )
    }
}
