/*
 * Feeds the slideshow and the screensaver: pages photos from the server by a context (a face
 * group, photos similar to one, a semantic search, one day, or the filtered list) or, without a
 * context, by the screensaver preferences. Only photos are kept, never videos. Every call blocks;
 * callers run them on their worker thread.
 */
package com.bravetra.tv.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bravetra.tv.Prefs
import com.bravetra.tv.data.Photo
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import java.util.concurrent.CopyOnWriteArrayList

object SlideshowFeed {
    private const val PER_PAGE = 48
    /** ensureMore keeps this many frames loaded ahead of the asked index. */
    private const val AHEAD = 5

    /** What the show plays; saved by SlideshowShortcut, sent by MainScreen's idle loop. */
    data class Ctx(
        val photoId: Int,
        val sort: String = "star",
        val typeFile: String? = null,
        val album: String? = null,
        val search: String? = null,
        val semantic: Boolean = false,
        val groupId: Int? = null,
        val similarTo: Int? = null,
        val day: String? = null,
    )

    /** One slide: the full-size photo URL and whether the photo is wider than tall. */
    data class Frame(val url: String, val landscape: Boolean)

    class Feed(private val ctx: Ctx? = null) {
        // Read on the main thread while the worker appends.
        private val ids = CopyOnWriteArrayList<Int>()
        private val frames = CopyOnWriteArrayList<Frame>()
        private var page = 0
        /** Without a context the screensaver count caps the feed. */
        private val cap = if (ctx == null) Prefs.slideshowCount else Int.MAX_VALUE

        val size: Int get() = frames.size
        @Volatile var exhausted = false
            private set

        /** Loads pages until [index] has [AHEAD] frames after it, or the source ends. */
        fun ensureMore(index: Int) {
            while (!exhausted && index >= size - AHEAD) {
                // A failed later page leaves the loaded frames playing; the next call retries.
                val got = try { loadPage(page + 1) } catch (e: Exception) { if (size == 0) throw e else return }
                page++
                if (got == null) exhausted = true
                for (p in got.orEmpty()) {
                    if (size >= cap) { exhausted = true; break }
                    ids.add(p.first)
                    frames.add(Frame(ApiClient.photoFileUrl(p.first), (p.second ?: 0) > (p.third ?: 0)))
                }
            }
        }

        fun indexOfId(id: Int): Int = ids.indexOf(id)

        fun get(i: Int): Frame? = frames.getOrNull(i)

        /** The photos of page [p] as (id, width, height); null once the server has no more. */
        private fun loadPage(p: Int): List<Triple<Int, Int?, Int?>>? = runBlocking {
            val c = ctx
            val list: List<Photo> = when {
                c == null -> ApiClient.listPhotos(
                    p, PER_PAGE, album = Prefs.slideshowAlbum.ifBlank { null }, typeFile = "photo",
                    sort = if (Prefs.slideshowSource == "new") "new" else "star",
                ).items.also { if (it.isEmpty()) return@runBlocking null }
                    .filter { (it.star ?: 0) >= Prefs.slideshowStarMin }
                c.groupId != null -> return@runBlocking ApiClient.groupPhotos(c.groupId, p, PER_PAGE).items
                    .ifEmpty { null }?.map { Triple(it.id, it.width, it.height) }
                c.similarTo != null -> ApiClient.similarPhotos(c.similarTo, p, PER_PAGE).items
                c.semantic && c.search != null -> ApiClient.semanticSearch(c.search, p, PER_PAGE, c.typeFile).items
                c.day != null -> ApiClient.listPhotos(p, PER_PAGE, typeFile = c.typeFile, dateFrom = c.day, dateTo = c.day, sort = c.sort).items
                else -> ApiClient.listPhotos(p, PER_PAGE, album = c.album, typeFile = c.typeFile, search = c.search, sort = c.sort).items
            }
            if (list.isEmpty() && c != null) null
            else list.filter { it.typeFile == "photo" }.map { Triple(it.id, it.width, it.height) }
        }
    }

    /** Downloads and decodes one image; null on any failure. */
    fun downloadBitmap(url: String): Bitmap? = try {
        ApiClient.http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (resp.isSuccessful) resp.body?.byteStream()?.let { BitmapFactory.decodeStream(it) } else null
        }
    } catch (_: Exception) { null }
}
