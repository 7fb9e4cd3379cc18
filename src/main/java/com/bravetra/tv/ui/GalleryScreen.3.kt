/*
 * Loads gallery pages from ApiClient into Compose state holders and picks D-pad neighbours among a
 * staggered grid's visible tiles. loadPage reads the query from GalleryState and writes total,
 * items and page. It uses loadingS as a single-flight guard, so only one fetch runs at a time, and
 * failures land in errorS. tileNeighbor sees only the tiles in the grid's current layout, so
 * off-screen tiles are never chosen.
 */
package com.bravetra.tv.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.MutableState
import coil.Coil
import com.bravetra.tv.data.Photo
import com.bravetra.tv.data.PhotoList
import com.bravetra.tv.net.ApiClient
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
                ApiClient.listPhotos(page = p, limit = 50, sort = gs.sort, typeFile = gs.typeFile,
                    album = gs.album, search = gs.searchCommitted.trim().ifBlank { null }, similarTo = gs.similarTo)
            }
            totalS.value = data.total
            ApiClient.ringGalleryResp(p, data.total, data.items.size)
            // Appending dedupes by id and keeps the earlier copy, so overlap between pages cannot
            // duplicate tiles.
            val next = if (replace) data.items else (itemsS.value + data.items).distinctBy { it.id }
            itemsS.value = next
            pageS.value = p
            // Pre-warm Coil with the page just loaded.
            run {
                val loader = Coil.imageLoader(ctx)
                // Thumbnail prefetch runs in a child coroutine, so updating the state does not
                // wait on it.
                launch { data.items
                    .forEach { loader.enqueue(coil.request.ImageRequest.Builder(ctx).data(ApiClient.thumbUrl(it.id)).size(262).build()) } }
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
