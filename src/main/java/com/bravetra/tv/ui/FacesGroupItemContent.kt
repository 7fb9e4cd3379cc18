/*
 * Renders one tile of a staggered faces grid: the group's top photo thumbnail, a caption with its
 * name and face count, and, for groups with no faces, a small button that marks the group for
 * deletion confirmation. Focus is tracked both locally and through the shared FacesState, so a
 * tile stays highlighted while it is the remembered group, even when it does not hold focus.
 * Clicking records the group in FacesState before calling onOpenGroup. Focus requesters live in a
 * map the caller owns, keyed by group id, so the caller can move focus back to a tile.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.bravetra.tv.data.FaceGroupItem
import com.bravetra.tv.net.ApiClient

/**
 * The index must be within items, because items[index] throws otherwise. This function only sets
 * confirmDelete and never clears it, so the caller must act on it and reset it.
 */
@Composable
internal fun LazyStaggeredGridItemScope.FacesGroupItemContent(
    items: List<FaceGroupItem>,
    index: Int,
    tileFocusRequesters: MutableMap<Int, FocusRequester>,
    gridMode: Boolean,
    facesState: FacesState,
    onOpenGroup: (Int, String?) -> Unit,
    confirmDelete: MutableState<FaceGroupItem?>,
) {
    val item = items[index]
    var isItemFocused by remember { mutableStateOf(false) }
    // getOrPut creates a requester the first time a group id is seen and reuses it afterwards, so
    // the requester survives recomposition. Items that share a group id share one requester.
    val itemFocus = tileFocusRequesters.getOrPut(item.groupId) { FocusRequester() }
    // Keyed on groupId so that a slot reused for a different group starts again at null instead of
    // keeping the old image's ratio.
    var measuredAspect by remember(item.groupId) { mutableStateOf<Float?>(null) }
    // Grid mode uses square tiles; otherwise the photo's known ratio, then the loaded image's ratio
    val tileAspect = if (gridMode) 1f else (arOf(item.topPhotoWidth, item.topPhotoHeight) ?: measuredAspect ?: 1f)
    // The border follows this combined flag, while the scale below follows only the local flag, so
    // only the tile that really holds focus grows by 4%.
    val isHighlighted = isItemFocused || facesState.focusGroupId == item.groupId
    // Gaining focus writes the group into facesState so focus can be restored later. Losing focus
    // leaves facesState unchanged.
    val tileModifier = Modifier.aspectRatio(tileAspect).clip(RoundedCornerShape(10.dp)).background(bgCard).then(if (isHighlighted) Modifier.border(2.dp, accent, RoundedCornerShape(10.dp)) else Modifier).scale(if (isItemFocused) 1.04f else 1f).focusRequester(itemFocus).onFocusChanged {
        isItemFocused = it.isFocused
        if (it.isFocused) {
            facesState.focusGroupId = item.groupId
        }
    }.clickable {
        facesState.focusGroupId = item.groupId
        onOpenGroup(item.groupId, item.name)
    }
    Box(modifier = tileModifier) {
        // Without a top photo id the tile shows only the card background and the caption.
        item.topPhotoId?.let { topPhotoId ->
            AsyncImage(
                model = ApiClient.thumbnailUrl(topPhotoId),
                contentDescription = item.name,
                modifier = Modifier.fillMaxSize(),
                onSuccess = { success ->
                    val size = success.painter.intrinsicSize
                    if (size.width > 0f && size.height > 0f) {
                        // A 1600x1200 thumbnail gives 1.333. Zero-sized painters are skipped so
                        // there is no division by zero. This value is used only when grid mode is
                        // off and the photo has no stored dimensions.
                        measuredAspect = size.width / size.height
                    }
                },
                contentScale = ContentScale.Crop,
            )
        }
        // The gradient runs from transparent to dark behind the caption, so the white text stays
        // readable over any photo.
        Column(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))).padding(
                start = 8.dp,
                top = 14.dp,
                end = 8.dp,
                bottom = 6.dp
            )
        ) {
            // A missing name falls back to a fixed placeholder string, and the name is cut to one
            // line.
            Text(
                item.name ?: "\u2014",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // A null face count is shown as 0.
            Text(
                "${item.faceCount ?: 0} \u043b\u0438\u0446",
                color = textSecondary,
                fontSize = 11.sp
            )
        }
        // The delete button appears only when the face count is zero or null.
        if ((item.faceCount ?: 0) == 0) {
            // Keyed on groupId so that a reused slot does not carry over the previous group's
            // focus highlight.
            var isDeleteFocus by remember(item.groupId) { mutableStateOf(false) }
            Box(
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(30.dp).clip(CircleShape).background(
                    if (isDeleteFocus) accent else Color(0xB3000000)).border(1.dp, Color(0xB3FFFFFF), CircleShape).onFocusChanged { isDeleteFocus = it.isFocused }.clickable { confirmDelete.value = item },
                contentAlignment = Alignment.Center
            ) {
                Text("\u00d7", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
        if (isHighlighted) {
            // It is drawn last inside the Box, so this border sits above both the image and the
            // caption.
            Box(Modifier.matchParentSize().border(2.dp, accent, RoundedCornerShape(10.dp)))
        }
    }
}
