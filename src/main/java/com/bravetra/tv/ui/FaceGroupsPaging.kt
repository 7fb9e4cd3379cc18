/*
 * Holds the face-groups screen's paging and grid-building logic, plus thin getters and setters
 * that read or write Compose MutableState values. loadPage fetches one page of groups on the given
 * coroutine scope, merges it into FacesState and updates its total and page, while the loading
 * flag blocks overlapping requests. buildGroupItems then turns the groups to show into
 * staggered-grid tiles keyed by groupId, followed by one footer item.
 */

package com.bravetra.tv.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.bravetra.tv.data.FaceGroupItem
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import androidx.compose.runtime.getValue
import kotlinx.coroutines.CoroutineScope

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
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
    reset: Boolean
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
            val res = ApiClient.faceGroups(page, FACE_PAGE)
            // When appending, join pages in order and dedupe by groupId.
            val beforeLoaded = fs.groups.size
            val seen = HashSet<Int>()
            // seen.add returns false for a repeat, so the first copy wins: existing groups 1,2,3
            // plus page items 3,4 give 1,2,3,4.
            val incoming = if (reset) res.items
                           else (fs.groups + res.items).filter { seen.add(it.groupId) }
            // Prefer the backend's total. Fallback: an append that added nothing
            // marks the dataset end; otherwise estimate from the page offset.
            fs.groups = incoming
            fs.total = if (res.total != null) {
                res.total
            } else if (!reset && fs.groups.size == beforeLoaded) {
                fs.groups.size
            } else {
                // Example: page 2 returning 45 items estimates a total of 1*60+45 = 105. A full
                // page may have more after it, so it counts one more: page 1 with 60 gives 61.
                (page - 1) * FACE_PAGE + res.items.size + (if (res.items.size == FACE_PAGE) 1 else 0)
            }
            if (!reset && fs.groups.size == beforeLoaded) fs.total = fs.groups.size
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


internal fun buildGroupItems(
    shown: List<FaceGroupItem>,
    tileFr: MutableMap<Int, FocusRequester>,
    gridMode: Boolean,
    fs: FacesState,
    onOpenGroup: (Int, String?) -> Unit,
    confirmDelete: MutableState<FaceGroupItem?>,
    loading: MutableState<Boolean>,
    grid: LazyStaggeredGridScope
) {
    grid.items(
        shown.size,
        key = { idx -> shown[idx].groupId },
    ) { idx -> FacesGroupItemContent(shown, idx, tileFr, gridMode, fs, onOpenGroup, confirmDelete) }
    // Added after all the tiles, so the footer always renders last in the grid.
    grid.item(span = StaggeredGridItemSpan.FullLine) {
        FacesScreenLoadingItem(fs, loading)
    }
}

internal fun isExpanded(state: MutableState<Boolean>): Boolean = state.value
internal fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readFraction(state: MutableState<Float?>): Float? = state.value
internal fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value
internal fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isConfirmVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/*
 * Shows a dialog for entering a group name and starting its creation. The name, busy flag and
 * message live in remembered state and are read and written only through helper functions. The
 * keyboard action and the create button both call createGroup with the same scope, state and
 * onCreated callback. A launch effect repeatedly moves focus onto the name field.
 */
@Composable
fun CreateGroupDialog(onDismiss: () -> Unit, onCreated: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // This scope is handed to createGroup; Compose cancels it when the dialog leaves the
    // composition.
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val nameFocus = remember { FocusRequester() }
    // Keep requesting focus for the name field while the dialog window is being attached.
    LaunchedEffect(Unit) {
        // Eight tries, 120 ms apart, cover roughly 960 ms after the dialog first composes.
        repeat(8) {
            delay(120)
            view.requestFocusFromTouch()
            // requestFocus throws if the requester is not yet attached to the field, so failures
            // are ignored and later tries can still succeed.
            try {
                nameFocus.requestFocus()
            } catch (_: Exception) {
            }
        }
    }
    // Back or outside taps reach onDismiss only when isLoading(busy) reports false.
    Dialog(onDismissRequest = { if (!isLoading(busy)) onDismiss() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(bgCard)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Новая группа", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The message line appears only while readError(message) returns a non-null value.
            readError(message)?.let { Text(it, color = accent, fontSize = 13.sp) }
            TvTextField(
                value = readText(name),
                onValueChange = { setText(name, it) },
                placeholder = "Название группы",
                modifier = Modifier.fillMaxWidth(),
                focusRequester = nameFocus,
                onSubmit = { createGroupFromDialog(scope, name, busy, onCreated, message) }
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The label switches to the in-progress text whenever isLoading(busy) is true.
                TvButton(if (isLoading(busy)) "Создание…" else "Создать") {
                    createGroupFromDialog(scope, name, busy, onCreated, message)
                }
                TvButton("Отмена") { onDismiss() }
            }
        }
    }
}

/*
 * Submits a group name from dialog state to ApiClient in a coroutine, using a shared busy flag to
 * keep to one request at a time.
 */
// Creates a group from the trimmed name unless it is empty or a request is already running;
// on failure shows the error and clears the busy flag.
private fun createGroupFromDialog(
    scope: CoroutineScope,
    nameState: MutableState<String>,
    busyState: MutableState<Boolean>,
    onCreated: () -> Unit,
    errorState: MutableState<String?>,
) {
    val name by nameState
    val trimmed = name.trim()
    if (trimmed.isEmpty() || busyState.value) return
    // The flag is set before launching, so a repeat call made before the coroutine starts is
    // already rejected.
    busyState.value = true
    scope.launch {
        try {
            ApiClient.createGroup(trimmed)
            // Runs only if createGroup returned without throwing, and busyState stays true on this
            // path.
            onCreated()
        } catch (e: Exception) {
            // A null exception message appears as the text "null".
            errorState.value = "Ошибка: ${e.message}"
            busyState.value = false
        }
    }
}
