/*
 * Full-screen viewer of a list of photo ids. It shows the photo at the current index from
 * photoFileUrl (zoom and pan by touch, framing kept per screen orientation) or plays a video in the
 * video pane. D-pad Left/Right and swipes step through the ids through viewerNav, which pages in more
 * ids from loadMore near the end. OK shows the action panel (rating, description, delete, share,
 * framing, info); a long OK opens PhotoActionsMenu. shareMedia sends the photo file to other apps.
 */
package com.bravetra.tv.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.KeyEvent as AKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import coil.imageLoader
import com.bravetra.tv.Prefs
import com.bravetra.tv.SlideshowShortcut
import com.bravetra.tv.data.CropState
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.max

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ViewerScreen(
    ids: List<Int>, start: Int, onClose: () -> Unit,
    onOpen: (List<Int>, Int, (suspend (Int) -> List<Int>)?) -> Unit,
    loadMore: (suspend (Int) -> List<Int>)?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val allIds = remember { mutableStateOf(ids) }
    val index = remember { mutableStateOf(start.coerceIn(ids.indices)) }
    // The ids handed in count as page 1, so the first page asked for is 2.
    val page = remember { mutableStateOf(1) }
    val loadingMore = remember { mutableStateOf(false) }
    val showPanel = remember { mutableStateOf(false) }
    val photo = remember { mutableStateOf<Photo?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf("") }
    val savedCrop = remember { mutableStateOf<CropState?>(null) }
    val cropHandle = remember { CropHandle() }
    var menuOpen by remember { mutableStateOf(false) }
    // Zoom state shared with zoomGestures; scale 1 is the photo fitted to the screen.
    val pan = remember { mutableStateOf(Offset.Zero) }
    val scale = remember { mutableStateOf(1f) }
    val touched = remember { mutableStateOf(false) }
    val tapToken = remember { mutableStateOf(0L) }
    val screenPx = remember { mutableStateOf(IntSize.Zero) }
    val minScale = remember { mutableStateOf(0.5f) }
    val posCache = remember { mutableStateMapOf<Pair<Int, String>, Triple<Float, Float, Float>>() }
    val lastTapUp = remember { Ref.LongRef() }
    val lastTapPos = remember { Ref.ObjectRef<Offset>().apply { element = Offset.Zero } }
    val paneFocus = remember { FocusRequester() }
    val panelFocus = remember { FocusRequester() }

    val portrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    val orientation = if (portrait) "portrait" else "landscape"
    // Empty only after the last photo was deleted, while the viewer closes.
    val id = allIds.value.getOrNull(index.value) ?: return
    val posKey = id to orientation
    val nav: (Int) -> Unit = { dir -> viewerNav(index, allIds, showPanel, loadMore, scope, loadingMore, page, dir) }
    val p = photo.value?.takeIf { it.id == id }
    val pw = p?.width ?: 0
    val ph = p?.height ?: 0
    val photoAr = if (pw > 0 && ph > 0) pw.toFloat() / ph else 1f

    // Each move: record the photo for the slideshow shortcut, load it and its saved framing, warm the neighbours.
    LaunchedEffect(id) {
        SlideshowShortcut.navigate(id)
        touched.value = false
        savedCrop.value = null
        message.value = null
        info.value = ""
        runCatching { photo.value = ApiClient.getPhoto(id) }.onFailure { message.value = it.message }
        savedCrop.value = runCatching { ApiClient.getPhotoCrop(id, orientation) }.getOrNull()
        prefetchThumbnails(index, allIds, context.imageLoader, context)
    }
    // Framing until the user zooms: the position the photo was left at, its saved crop, or
    // Prefs.viewerScale ("fill": a photo of the screen's orientation fills it, others are fitted).
    LaunchedEffect(posKey, photoAr, screenPx.value, savedCrop.value) {
        if (touched.value) return@LaunchedEffect
        val sw = screenPx.value.width.toFloat()
        val sh = screenPx.value.height.toFloat()
        val cached = posCache[posKey]
        val crop = savedCrop.value
        if (cached != null) {
            scale.value = cached.first; pan.value = Offset(cached.second, cached.third)
        } else if (crop != null) {
            scale.value = crop.scale; pan.value = Offset(crop.pan_x * sw, crop.pan_y * sh)
        } else {
            val screenAr = if (sw > 0f && sh > 0f) sw / sh else photoAr
            scale.value = if (Prefs.viewerScale == "fill" && (photoAr > 1f) == (screenAr > 1f)) max(photoAr / screenAr, screenAr / photoAr) else 1f
            pan.value = Offset.Zero
        }
    }
    // The crop is kept as the scale and the pan in fractions of the screen size.
    cropHandle.current = { Triple(scale.value, pan.value.x / screenPx.value.width, pan.value.y / screenPx.value.height) }
    cropHandle.reset = { savedCrop.value = null; posCache.remove(posKey); scale.value = 1f; pan.value = Offset.Zero }
    // A single tap toggles the panel, unless a second tap turns it into a double tap (token 0).
    LaunchedEffect(tapToken.value) {
        if (tapToken.value != 0L) { delay(450); showPanel.value = !showPanel.value }
    }
    LaunchedEffect(showPanel.value) {
        runCatching { if (showPanel.value) panelFocus.requestFocus() else paneFocus.requestFocus() }
    }
    BackHandler(showPanel.value) { showPanel.value = false }

    Box(Modifier.fillMaxSize().background(Color.Black).onSizeChanged { screenPx.value = it }) {
        Box(
            Modifier
                .fillMaxSize()
                .keyLongPress { if (p != null) menuOpen = true }
                .onPreviewKeyEvent {
                    val kc = it.nativeKeyEvent.keyCode
                    when {
                        it.type == KeyEventType.KeyDown && kc == AKeyEvent.KEYCODE_DPAD_LEFT -> { nav(-1); true }
                        it.type == KeyEventType.KeyDown && kc == AKeyEvent.KEYCODE_DPAD_RIGHT -> { nav(1); true }
                        it.type == KeyEventType.KeyUp && (kc == AKeyEvent.KEYCODE_DPAD_CENTER || kc == AKeyEvent.KEYCODE_ENTER) -> { showPanel.value = true; true }
                        else -> false
                    }
                }
                .focusRequester(paneFocus)
                .focusable()
        ) {
            if (p?.typeFile == "video") {
                Box(Modifier.fillMaxSize().pointerInput(id) {
                    awaitPointerEventScope { while (true) detectSwipeNavigation(index, allIds, showPanel, loadMore, scope, loadingMore, page) }
                }) { VideoPane(id) { nav(1) } }
            } else if (p != null) {
                AsyncImage(
                    model = ApiClient.photoFileUrl(id),
                    contentDescription = p.filename,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(posKey, photoAr) {
                            awaitPointerEventScope {
                                while (true) zoomGestures(
                                    minScale, posCache, posKey, nav, lastTapUp, lastTapPos, photoAr,
                                    size.height.toFloat(), size.width.toFloat(), pan, scale, touched, tapToken, screenPx, savedCrop,
                                )
                            }
                        }
                        .graphicsLayer {
                            scaleX = scale.value; scaleY = scale.value
                            translationX = pan.value.x; translationY = pan.value.y
                        },
                )
            }
        }
        message.value?.let {
            Text(
                it, color = Color.White, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.TopCenter).padding(16.dp)
                    .background(Color.Black.copy(alpha = 0.6f)).padding(8.dp),
            )
        }
        if (showPanel.value && p != null) {
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(bgCard.copy(alpha = 0.9f)).padding(16.dp)
            ) {
                Text("${p.filename ?: p.id}  ★${p.star ?: 0}", color = textPrimary, fontSize = 15.sp)
                p.description?.let { Text(it, color = textSecondary, fontSize = 13.sp) }
                FlowRow {
                    for (n in 1..5) {
                        TvButton("★$n", if (n == 1) Modifier.focusRequester(panelFocus) else Modifier) {
                            scope.launch { applyPhotoRating(p, n, photo, message) }
                        }
                    }
                    TvButton("Описание") { scope.launch { describePhotoAndLoad(p, photo, message) } }
                    TvButton("Удалить") { scope.launch { deletePhotoAndAdvance(p, { onClose() }, allIds, index, message) } }
                    TvButton("Поделиться") { scope.launch { shareAndReport(context, p, message) } }
                    TvButton("Сохранить кадр") {
                        val cur = cropHandle.current?.invoke() ?: return@TvButton
                        scope.launch { saveCropPosition(p, orientation, cur, portrait, message) }
                    }
                    TvButton("Сбросить кадр") { scope.launch { resetCropPosition(cropHandle, p, orientation, message) } }
                    TvButton("Инфо") { info.value = "Загрузка..."; scope.launch { loadPhotoInfo(p, info) } }
                }
                if (info.value.isNotEmpty()) {
                    Text(
                        info.value, color = textSecondary, fontSize = 13.sp,
                        modifier = Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState()),
                    )
                }
            }
        }
        if (menuOpen && p != null) PhotoActionsMenu(p, onDismiss = { menuOpen = false }, onOpenViewer = onOpen)
    }
}

/**
 * Plays one video: the small rendition when it answers a range probe, else the TV rendition, which
 * VideoPaneListener also switches to after a playback error; one more failure gets one retry. The
 * thumbnail stays on top until the first frame.
 */
@Composable
private fun VideoPane(id: Int, onEnded: () -> Unit) {
    val context = LocalContext.current
    val firstFrame = remember(id) { mutableStateOf(false) }
    val useTvRendition = remember(id) { mutableStateOf(false) }
    val giveUp = remember(id) { mutableStateOf(false) }
    val retryRequested = remember(id) { mutableStateOf(false) }
    val player = remember(id) { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) {
        player.addListener(VideoPaneListener(firstFrame, onEnded, useTvRendition, giveUp, retryRequested))
        player.playWhenReady = true
        VideoPaneDisposable(player)
    }
    LaunchedEffect(player, useTvRendition.value) {
        if (!useTvRendition.value && withContext(Dispatchers.IO) { probeRangeCode(ApiClient.videoFileUrl(id)) } !in 200..299) {
            useTvRendition.value = true
            return@LaunchedEffect
        }
        player.setMediaItem(MediaItem.fromUri(if (useTvRendition.value) ApiClient.videoTvUrl(id) else ApiClient.videoFileUrl(id)))
        player.prepare()
    }
    LaunchedEffect(retryRequested.value) {
        if (retryRequested.value) { retryRequested.value = false; giveUp.value = true; player.prepare() }
    }
    Box(Modifier.fillMaxSize()) {
        AndroidView(factory = { NoAutoPlayerView(it).apply { this.player = player } }, update = { it.player = player }, modifier = Modifier.fillMaxSize())
        if (!firstFrame.value) AsyncImage(ApiClient.thumbnailUrl(id), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
    }
}

/**
 * Steps the viewer by dir within the list and hides the panel. Within 5 of the end it asks loadMore
 * for the next page and appends the ids not held yet; an empty page leaves page as it is.
 */
internal fun viewerNav(
    index: MutableState<Int>, allIds: MutableState<List<Int>>, showPanel: MutableState<Boolean>,
    loadMore: (suspend (Int) -> List<Int>)?, scope: CoroutineScope,
    loadingMore: MutableState<Boolean>, page: MutableState<Int>, dir: Int,
) {
    index.value = (index.value + dir).coerceIn(0, allIds.value.lastIndex)
    showPanel.value = false
    if (loadMore == null || loadingMore.value || index.value < allIds.value.size - 5) return
    loadingMore.value = true
    scope.launch {
        runCatching { loadMore(page.value + 1) }.onSuccess { more ->
            if (more.isNotEmpty()) { allIds.value = (allIds.value + more).distinct(); page.value++ }
        }
        loadingMore.value = false
    }
}

/** Downloads the photo file into the cache dir and offers it through the FileProvider in a chooser. */
suspend fun shareMedia(context: Context, photo: Photo) {
    val file = File(context.cacheDir, photo.filename ?: "photo_${photo.id}")
    val type = withContext(Dispatchers.IO) {
        ApiClient.http.newCall(Request.Builder().url(ApiClient.photoFileUrl(photo.id)).build()).execute().use { r ->
            if (!r.isSuccessful) error("HTTP ${r.code}")
            file.outputStream().use { r.body!!.byteStream().copyTo(it) }
            r.body!!.contentType()?.toString() ?: "image/*"
        }
    }
    val uri = FileProvider.getUriForFile(context, "com.bravetra.tv.files", file)
    val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, photo.filename))
}
