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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.launch
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import com.bravetra.tv.SlideshowShortcut
import com.bravetra.tv.data.GroupPhoto
import com.bravetra.tv.net.SlideshowFeed
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Page sizes for the face and group lists.
internal const val FACE_PAGE = 60
internal const val GROUP_PAGE = 50

/**
 * Width over height, clamped to 0.55..2.0, or null when either side is missing or not positive;
 * 4000x1000 gives 4.0, clamped to 2.0, while 600x800 gives 0.75 unchanged.
 */
fun arOf(w: Int?, h: Int?): Float? {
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
            // The busy footer spans the full width of the grid below the last row.
            buildGroupItems(visibleGroups, tileFr, gridLayout, fs, onOpenGroup, confirmDelete, loading, this)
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
                    customStyle = true, backgroundAlpha = 0.55f)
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
                onCreated = {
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
                onDeleted = {
                    confirmDelete.value = null
                    loadPage(scope, loading, error, fs, 1, reset = true)
                }
            )
        }
    }
}

/*
 * Shows a confirmation dialog for deleting a face group, sends the delete request on a coroutine
 * tied to the dialog's composition, and reports the outcome through callbacks. A busy flag shared
 * by the delete button, the dismiss handler and the button label allows only one request at a
 * time, and an inline error line appears when the request throws.
 */
/**
 * Минимальный диалог удаления группы (только пустая группа).
 */
@Composable
private fun DeleteGroupDialog(
    group: FaceGroupItem,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit,
) {
    // Set before the request starts and cleared only on failure; on success the dialog depends on
    // the caller's onDeleted to close it.
    var busy by remember { mutableStateOf(false) }
    // Null hides the error line; after a failed attempt it holds the exception text.
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Tapping outside or pressing back does nothing while a request is running.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(bgCard)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "Удалить группу «${group.name ?: "Группа ${group.groupId}"}»?",
                color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                "В группе 0 лиц — она будет удалена без возможности отмены.",
                color = textHint, fontSize = 13.sp,
            )
            message?.let { Text(it, color = accent, fontSize = 13.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TvButton(
                    if (busy) "Удаление…" else "Удалить",
                    onClick = {
                        if (busy) return@TvButton
                        busy = true
                        scope.launch {
                            try {
                                // onDeleted runs only if this call returns without throwing.
                                ApiClient.deleteGroup(group.groupId)
                                onDeleted()
                            } catch (e: Exception) {
                                // When e.message is null, the line shows the text "null".
                                message = "Ошибка: ${e.message}"
                                busy = false
                            }
                        }
                    },
                )
                TvButton("Отмена", onClick = onDismiss)
            }
        }
    }
}

/*
 * Shows one group's photos as a paged, focusable tile list for a TV screen and opens the viewer on
 * click. Page state (list, loading flag, error, page number, total) lives in remembered state
 * objects that loadPage fills, first on group change and then whenever PhotoList reports the end
 * is near. A separate effect pulls focus onto the first tile once photos arrive. Aspect ratios
 * come from photo metadata, or else from the decoded thumbnail.
 */
@Composable
fun GroupPhotosScreen(
    groupId: Int,
    groupName: String,
    onOpenViewer: (ids: List<Int>, startIndex: Int, loadMore: suspend (Int) -> List<Int>) -> Unit,
) {
    val context = LocalContext.current
    val photos = remember { mutableStateOf<List<GroupPhoto>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf(0) }
    // Int.MAX_VALUE means the total is not yet known; the header and the paging guard both test
    // for it.
    val total = remember { mutableStateOf(Int.MAX_VALUE) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(groupId) {
        // Rerunning on a new groupId requests page 1 with the flag true, while appends pass the
        // next page number and false.
        loadPage(scope, loading, error, groupId, photos, page, total, 1, true)
    }

    // Открепить курсор с вьюшки + удержать фокус на первой плитке после загрузки.
    val view = LocalView.current
    // A plain map, not state, so adding requesters never recomposes; each tile fills it via
    // getOrPut when composed.
    val frs = remember { mutableMapOf<Int, FocusRequester>() }
    // Keyed on emptiness, so this runs when the list first becomes non-empty, not on every
    // appended page.
    LaunchedEffect(photos.value.isNotEmpty()) {
        if (photos.value.isEmpty()) return@LaunchedEffect
        // Focus is retried for about 1.55 s in total: 350 ms, then 8 tries 150 ms apart, because
        // the first tile's requester may not be composed or attached yet.
        delay(350)
        val fid = photos.value.first().id
        repeat(8) {
            view.requestFocusFromTouch()
            // requestFocus throws if the requester is not attached yet, so a failed try is dropped
            // and the loop retries.
            try { frs[fid]?.requestFocus() } catch (_: Exception) {}
            delay(150)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(groupName, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(12.dp))
            // Until the total is known, this shows how many photos are loaded, e.g. "40 фото"
            // after one page of 40.
            Text("${if (total.value == Int.MAX_VALUE) photos.value.size else total.value} фото", color = textHint, fontSize = 13.sp)
            if (loading.value) { Spacer(Modifier.width(12.dp)); CircularProgressIndicator(modifier = Modifier.size(20.dp), color = accent, strokeWidth = 2.dp) }
        }

        error.value?.let { StatusLine(it, accent) }

        // Соотношения сторон, узнанные из загруженных миниатюр.
        val arCache = remember { mutableStateMapOf<Int, Float>() }

        Box(modifier = Modifier.fillMaxSize().padding(top = 10.dp)) {
            PhotoList(
                items = photos.value,
                keyOf = { it.id },
                arOf = { p -> arOf(p.width, p.height) ?: arCache[p.id] },
                onReachEnd = {
                    if (!loading.value && photos.value.isNotEmpty() && photos.value.size < total.value) {
                        loadPage(scope, loading, error, groupId, photos, page, total, page.value + 1, false)
                    }
                },
            ) { p, m ->
                val isFocused = remember(p.id) { mutableStateOf(false) }
                // Keyed on p.id, so a tile keeps its focus state and requester when items around
                // it change.
                val fr = remember(p.id) { frs.getOrPut(p.id) { FocusRequester() } }

                Box(
                    modifier = m
                        .clip(RoundedCornerShape(10.dp))
                        .background(bgCard)
                        .then(
                            if (isFocused.value) Modifier.border(2.dp, accent, RoundedCornerShape(10.dp))
                            else Modifier
                        )
                        .scale(if (isFocused.value) 1.05f else 1.0f)
                        .focusRequester(fr)
                        .onFocusChanged { isFocused.value = it.isFocused; if (it.isFocused) NavMenu.focusTick++ }
                        .clickable {
                            SlideshowShortcut.startSession(context, SlideshowFeed.Ctx(photoId = p.id, groupId = groupId))
                            // Клик → Viewer. Открываем с текущего индекса.
                            val ids = photos.value.map { it.id }
                            // The id list is a copy taken at click time; indexOf finds the first
                            // element equal to p.
                            onOpenViewer(ids, photos.value.indexOf(p)) { page -> loadGroupPhotoIds(groupId, page) }
                        },
                ) {
                    AsyncImage(
                        model = ApiClient.thumbnailUrl(p.id),
                        contentDescription = p.filename,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                        onSuccess = { state ->
                            val d = state.result.drawable
                            arOf(d?.intrinsicWidth, d?.intrinsicHeight)?.let { arCache[p.id] = it }
                        },
                    )
                }
            }

            // Маленький спиннер сверху справа когда догружаем следующую страницу.
            if (loading.value && photos.value.isNotEmpty()) {
                // This corner spinner shows only while more pages load; the header spinner also
                // covers the first load.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(20.dp),
                    color = accent, strokeWidth = 2.dp,
                )
            }
        }
    }
}

/*
 * Small private helpers read and write Compose MutableState values for the face and group screens.
 * loadPage fetches one 50-item page of a group's photos in a coroutine on the caller's scope, then
 * replaces or extends the list and updates the page, total, loading and error states. The loading
 * flag keeps requests from overlapping.
 */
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
            val resp = ApiClient.groupPhotos(groupId, p, GROUP_PAGE)
            val before = photos.value.size
            // Appending removes duplicates by id and keeps the first copy, so a page that overlaps
            // loaded items adds only the new ones.
            val newList = if (replace) resp.items else (photos.value + resp.items).distinctBy { it.id }
            setPhotos(photos, newList)
            // Without a server total: stop growing when an append added nothing new,
            // otherwise estimate from the current page.
            val parsedTotal = resp.total
                ?: if (!replace && photos.value.size == before) photos.value.size
                else getPage(page) * GROUP_PAGE + resp.items.size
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

fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPhotos(state: MutableState<List<GroupPhoto>>, list: List<GroupPhoto>) {
    state.value = list
}

fun setText(state: MutableState<String>, value: String) {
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
