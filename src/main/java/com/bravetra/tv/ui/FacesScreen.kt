/*
 * Shows face groups as a paged staggered grid on a TV screen, with a local name search, a create
 * button and a delete confirmation. Loaded groups, the current page, hasMore, scroll index and the
 * last opened group live in FacesState, so they outlast this composable; dialog, filter and
 * loading flags are local remembered state. Three snapshotFlow collectors watch the grid layout:
 * one saves the first visible index, one feeds the viewport size into the column count, and one
 * asks loadPage for the next page near the end. Creating or deleting a group reloads from page 1
 * with reset.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravetra.tv.Prefs
import com.bravetra.tv.data.FaceGroupItem
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

// Page sizes for the face and group lists.
private const val FACE_PAGE = 60
private const val GROUP_PAGE = 50

/**
 * Width over height, clamped to 0.55..2.0, or null when either side is missing or not positive;
 * 4000x1000 gives 4.0, clamped to 2.0, while 600x800 gives 0.75 unchanged.
 */
private fun arOf(w: Int?, h: Int?): Float? {
    if (w != null && h != null && w > 0 && h > 0) return (w.toFloat() / h).coerceIn(0.55f, 2.0f)
    return null
}

@Composable
fun FacesScreen(fs: FacesState, startPadding: Dp = 0.dp,
    onOpenGroup: (groupId: Int, name: String?) -> Unit) {
    // The paging collector checks this before asking for another page, and it decides whether the
    // header spinner and the grid footer show; it is handed to loadPage together with error.
    val loading = remember { mutableStateOf(false) }
    val error   = remember { mutableStateOf<String?>(null) }
    val nameFilter = remember { mutableStateOf("") }
    val showCreate = remember { mutableStateOf(false) }
    // Holds the group whose tile menu was used; any non-null value shows the delete dialog for it.
    val confirmDelete = remember { mutableStateOf<FaceGroupItem?>(null) }
    // When the preference is "grid", every tile gets a square 1f ratio instead of its photo's own
    // ratio.
    val gridLayout = Prefs.galleryLayout == "grid"

    // The grid starts at the saved fs.scrollIndex, so coming back to this screen restores the
    // scroll position.
    val gridState = rememberLazyStaggeredGridState(fs.scrollIndex)
    val scope = rememberCoroutineScope()
    // The view is used for requestFocusFromTouch, which leaves touch mode so that a FocusRequester
    // can move focus to a tile.
    val view = LocalView.current
    // FocusRequester per group id, used to put focus back on a tile.
    val tileFr = remember { mutableMapOf<Int, FocusRequester>() }

    // On entry: refocus the tile you came back to, otherwise load the first
    // group page and focus the first tile. Focus is requested a few times in
    // a row while the grid lays out.
    val gridViewport = remember { mutableStateOf(IntSize.Zero) }

    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        if (fs.groups.isNotEmpty()) {
            // Groups already loaded: pull focus back to the last focused tile
            // a few times, then stop.
            kotlinx.coroutines.delay(350)
            val focusId = fs.focusGroupId
            // Ends without refocusing if no group was opened before or if that tile's requester
            // has not been created yet.
            val req = focusId?.let { tileFr[it] } ?: return@LaunchedEffect
            // After the 350 ms wait, six tries 150 ms apart keep requesting focus for about 1.25 s
            // while the grid settles. Any exception thrown while the requester is not attached is
            // swallowed.
            repeat(6) {
                view.requestFocusFromTouch()
                try { req.requestFocus() } catch (_: Exception) {}
                kotlinx.coroutines.delay(150)
            }
            return@LaunchedEffect
        }
        // No groups yet: load the first page, wait for it, then focus the
        // first tile.
        loadPage(scope, loading, error, fs, 1, reset = true)
        // Waits up to 6 s for the first groups to arrive. On timeout it yields null and the focus
        // tries below still run.
        kotlinx.coroutines.withTimeoutOrNull(6000) {
            snapshotFlow { fs.groups.isEmpty() }.filter { !it }.first()
        }
        kotlinx.coroutines.delay(350)
        repeat(8) {
            // The target is read again on each try, because the first tile's requester exists only
            // once the grid has composed that tile.
            val target = fs.groups.firstOrNull()?.let { tileFr[it.groupId] }
            view.requestFocusFromTouch()
            try { target?.requestFocus() } catch (_: Exception) {}
            kotlinx.coroutines.delay(150)
        }
    }
    LaunchedEffect(gridState) {
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.firstOrNull()?.index ?: 0 }
            .collect { fs.scrollIndex = it }
    }
    LaunchedEffect(gridState) {
        // Starts at IntSize.Zero before the first layout; every new size recomputes galleryColsFor
        // for the column count.
        snapshotFlow { gridState.layoutInfo.viewportSize }.collect { gridViewport.value = it }
    }
    LaunchedEffect(gridState) {
        // Asks for the next page when the last visible index is within six of the loaded count.
        // With 50 groups loaded, index 44 satisfies 44 >= 44. snapshotFlow emits only on change,
        // so the same index after a load does not ask again.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last ->
                if (fs.hasMore && !loading.value && last >= fs.groups.size - 6) {
                    loadPage(scope, loading, error, fs, fs.page + 1, reset = false)
                }
            }
    }

    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
        // Header: title and loading spinner; the add button sits at the
        // bottom-right.
        Row(Modifier.padding(start = startPadding).heightIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Группы лиц", color = textPrimary, fontSize = 20.sp,
                fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(12.dp))
            if (loading.value) CircularProgressIndicator(Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
        }

        // Client-side name search over the (progressively loaded) groups.
        val query = nameFilter.value.trim().lowercase()
        // Filters only the groups loaded so far, ignoring case and surrounding spaces. A group
        // with a null name never matches a non-empty query.
        val visibleGroups = if (query.isEmpty()) fs.groups
            else fs.groups.filter { (it.name ?: "").lowercase().contains(query) }
        // Shown only once loading has finished, so it does not flash while a page is still
        // arriving.
        if (query.isNotEmpty() && visibleGroups.isEmpty() && !loading.value) {
            StatusLine("Ничего не найдено по «${nameFilter.value}»")
        }
        error.value?.let { StatusLine(it, accent) }

        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(galleryColsFor(gridViewport.value)),
            modifier = Modifier.fillMaxSize().padding(top = 10.dp),
            state = gridState, verticalItemSpacing = 8.dp, horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying by groupId keeps tile identity stable as pages append. Each tile's
            // FocusRequester is made on first composition and kept in tileFr for the entry effect.
            items(visibleGroups, key = { it.groupId }) { item ->
                val req = tileFr.getOrPut(item.groupId) { FocusRequester() }
                val rep = item.rep
                Tile(rep?.presignedUrl, rep?.thumbUrl, rep?.mediumUrl,
                    if (gridLayout) 1f else arOf(item.repW, item.repH), item.repBlurHash, req,
                    onMenu = { confirmDelete.value = item }) {
                    // Saved before navigating so the entry effect can put focus back on this tile
                    // after returning.
                    fs.focusGroupId = item.groupId
                    onOpenGroup(item.groupId, item.name)
                }
            }
            // The busy footer spans the full width of the grid below the last row.
            if (loading.value) item(span = StaggeredGridItemSpan.FullLine) { BusyFooter() }
        }
        }   // end content Column

        // Search field and add button along the bottom edge.
        Row(
            Modifier.align(Alignment.BottomEnd).fillMaxWidth()
                .padding(start = startPadding + 8.dp, end = 16.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the search field all the width the 56 dp button leaves.
            Box(Modifier.weight(1f)) {
                TvTextField(nameFilter.value, { nameFilter.value = it },
                    "Поиск по названию группы…", Modifier.fillMaxWidth(),
                    translucent = true, alpha = 0.55f)
            }
            val fabFocused = remember { mutableStateOf(false) }
            Box(
                Modifier.size(56.dp).clip(CircleShape)
                    .background(accent.copy(alpha = 0.72f))
                    .then(if (fabFocused.value) Modifier.border(2.dp, Color.White, CircleShape) else Modifier)
                    .scale(if (fabFocused.value) 1.06f else 1.0f)
                    .onFocusChanged { st ->
                        fabFocused.value = st.isFocused
                        // Bumps the shared NavMenu.focusTick counter each time the button gains
                        // focus.
                        if (st.isFocused) NavMenu.focusTick++
                    }
                    .clickable { showCreate.value = true },
                contentAlignment = Alignment.Center
            ) { Text("+", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold) }
        }

        // Create-group dialog (bottom-right +). On success: clear the search
        // filter and reload from page 1.
        if (showCreate.value) {
            // On success the search filter is cleared, so the new group is not hidden, and the
            // list reloads from page 1 with reset; confirming a deletion below reloads the same
            // way.
            CreateGroupDialog(
                onDismiss = { showCreate.value = false },
                onCreate = {
                    showCreate.value = false
                    nameFilter.value = ""
                    loadPage(scope, loading, error, fs, 1, reset = true)
                }
            )
        }

        // Confirm deletion of a face group.
        confirmDelete.value?.let { target ->
            DeleteGroupDialog(
                target,
                onDismiss = { confirmDelete.value = null },
                onConfirm = {
                    confirmDelete.value = null
                    loadPage(scope, loading, error, fs, 1, reset = true)
                }
            )
        }
    }
}
