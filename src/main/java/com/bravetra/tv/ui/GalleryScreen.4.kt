/*
 * Draws one gallery tile for a photo or video. It loads the thumbnail if the photo has one,
 * otherwise the full file, and works out the tile's aspect ratio from the server's width and
 * height, then from the decoded image, falling back to 1:1. On top it stacks a GPS marker, a star
 * rating, a video play mark and a focus border. Size comes from the caller's modifier first, then
 * a fixed pixel size, then the chosen ratio. Each time the tile gains focus it bumps a shared
 * counter on NavMenu.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.bravetra.tv.data.Photo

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

    val s = if (photo.hasThumbnail == true) com.bravetra.tv.net.ApiClient.thumbnailUrl(photo.id)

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
        val loaded = loadedAr
        ar = loaded ?: 1f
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

    model = s,

    contentDescription = photo.filename,

    contentScale = ContentScale.Crop,

    modifier = Modifier.fillMaxSize(),

    // onSuccess подаёт реальные intrinsic-dim загруженной картинки →

    // пишем aspect-ratio в loadedAr. Он используется, когда бэк

    // не отдал width/height.

    onSuccess = { result ->

    val bmpInfo = result.result.drawable

    val w = bmpInfo?.intrinsicWidth ?: 0

    val h = bmpInfo?.intrinsicHeight ?: 0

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
