/*
 * Shows one group's photos as a paged, focusable tile list for a TV screen and opens the viewer on
 * click. Page state (list, loading flag, error, page number, total) lives in remembered state
 * objects that loadPage fills, first on group change and then whenever PhotoList reports the end
 * is near. A separate effect pulls focus onto the first tile once photos arrive. Aspect ratios
 * come from photo metadata, or else from the decoded thumbnail.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.bravetra.tv.SlideshowShortcut
import com.bravetra.tv.data.GroupPhoto
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.net.SlideshowFeed
import kotlinx.coroutines.delay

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
                photos = photos.value,
                idOf = { it.id },
                arOf = { p -> arOf(p.width, p.height) ?: arCache[p.id] },
                onNearEnd = {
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
                            onOpenViewer(ids, photos.value.indexOf(p), groupPhotosSuspendLambda(groupId))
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
