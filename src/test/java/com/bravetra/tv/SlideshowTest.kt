/*
 * Slideshow, screensaver and launcher shortcut (issue 11) against the stub server: the slideshow in
 * filter and viewer mode, the dream service, the dynamic shortcut, and the feed rules they rest on.
 */
package com.bravetra.tv

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.bravetra.tv.dream.PhotoDreamService
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.net.SlideshowFeed
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SlideshowTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var album: String
    /** The imported photos by file name, in the server's star order (ties by id). */
    private lateinit var ids: Map<String, Int>
    private lateinit var order: List<String>

    /** Main colour of each test photo (make_photos.py) and whether it is landscape. */
    private val looks = mapOf(
        "sky.jpg" to (Color.rgb(40, 80, 210) to true), "sea.jpg" to (Color.rgb(30, 90, 200) to false),
        "sunset.jpg" to (Color.rgb(230, 120, 30) to true), "forest.jpg" to (Color.rgb(50, 160, 60) to false),
    )

    @Before fun setUp() {
        TestServer.connect(app)
        album = TestServer.importPhotos().name
        val items = runBlocking { ApiClient.listPhotos(perPage = 50, album = album, typeFile = "photo") }.items
        ids = items.associate { it.filename!! to it.id }
        order = items.map { it.filename!! }
        Prefs.slideshowIntervalSec = 2
    }

    /** Runs the main looper, advancing its clock by [step] each round, until [cond] holds (10 s real time). */
    private fun waitFor(step: Duration = Duration.ofMillis(50), cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(10)
        }
    }

    private fun <T : View> find(v: View, cls: Class<T>): T? = when {
        cls.isInstance(v) -> cls.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), cls) }
        else -> null
    }

    /** The test photo the image view shows, told by its orientation and its centre colour. */
    private fun shown(iv: ImageView): String? {
        val bmp: Bitmap = (iv.drawable as? BitmapDrawable)?.bitmap ?: return null
        val c = bmp.getPixel(bmp.width / 2, bmp.height / 2)
        fun dist(a: Int) = listOf(Color::red, Color::green, Color::blue).sumOf { f -> (f(a) - f(c)).let { it * it } }
        return looks.filter { it.value.second == bmp.width > bmp.height }.minByOrNull { dist(it.value.first) }?.key
    }

    /** Waits for the first frame, then checks that the next one comes only after the interval. */
    private fun assertPlays(iv: ImageView, first: String, second: String) {
        waitFor { shown(iv) != null }
        assertEquals(first, shown(iv))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertEquals(first, shown(iv))
        waitFor { shown(iv) != first }
        assertEquals(second, shown(iv))
    }

    @Test fun filterModeShowsTheFilteredPhotosAtTheIntervalAndAKeyClosesIt() {
        // The extras MainScreen's idle loop sends when the gallery has filters.
        val intent = Intent(app, SlideshowActivity::class.java).putExtra("mode", "filter").putExtra("sort", "star")
            .putExtra("type", null as String?).putExtra("album", album).putExtra("search", "")
            .putExtra("semantic", false).putExtra("similar_to", 0)
        val ctl = Robolectric.buildActivity(SlideshowActivity::class.java, intent).setup()
        assertTrue(SlideshowActivity.running)
        assertPlays(find(ctl.get().window.decorView, ImageView::class.java)!!, order[0], order[1])
        ctl.get().onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(ctl.get().isFinishing)
        ctl.destroy()
        assertTrue(!SlideshowActivity.running)
    }

    @Test fun shortcutFromAViewerSessionOpensTheSlideshowAtTheViewedPhoto() {
        // A same-day session keeps its day; the next session, without one, clears it.
        SlideshowShortcut.startSession(app, SlideshowFeed.Ctx(ids.getValue("sea.jpg"), "star", "photo", day = "20210714"))
        assertEquals("20210714", SlideshowShortcut.loadCtx(app)!!.day)
        SlideshowShortcut.startSession(app, SlideshowFeed.Ctx(ids.getValue(order[0]), "star", null, album))
        SlideshowShortcut.navigate(ids.getValue(order[2]))
        val shortcut = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single()
        assertEquals("slideshow_from_viewer", shortcut.id)
        assertEquals(ids.getValue(order[2]), Prefs.ssPhotoId)
        assertEquals(album, Prefs.ssAlbum)

        val ctl = Robolectric.buildActivity(SlideshowActivity::class.java, shortcut.intent).setup()
        val iv = find(ctl.get().window.decorView, ImageView::class.java)!!
        assertPlays(iv, order[2], order[3])
        // A tap anywhere closes it too.
        (iv.parent as View).performClick()
        assertTrue(ctl.get().isFinishing)
        ctl.destroy()
    }

    @Test fun withNoPhotosTheSlideshowSaysSo() {
        val intent = Intent(app, SlideshowActivity::class.java).putExtra("mode", "filter")
            .putExtra("album", "no-such-album-$album")
        val ctl = Robolectric.buildActivity(SlideshowActivity::class.java, intent).setup()
        val caption = find(ctl.get().window.decorView, TextView::class.java)!!
        waitFor { caption.text.startsWith("Нет фото") }
        ctl.destroy()
    }

    @Test fun screensaverPlaysThePreferredFeedAndStopsWhenDetached() {
        Prefs.slideshowAlbum = album
        Prefs.slideshowSource = "new"   // newest first: forest (2023), then sunset (2022)
        Prefs.slideshowStarMin = 0
        val dream = Robolectric.buildService(PhotoDreamService::class.java).create().get()
        // The system gives a dream its window in attach(); here a plain PhoneWindow stands in.
        val window = Class.forName("com.android.internal.policy.PhoneWindow")
            .getConstructor(Context::class.java).newInstance(dream) as android.view.Window
        val wm = dream.getSystemService(WindowManager::class.java)
        window.setWindowManager(wm, null, "dream")
        android.service.dreams.DreamService::class.java.getDeclaredField("mWindow")
            .apply { isAccessible = true }.set(dream, window)
        window.windowManager.addView(window.decorView, window.attributes)

        dream.onAttachedToWindow()
        val iv = find(window.decorView, ImageView::class.java)!!
        assertPlays(iv, "forest.jpg", "sunset.jpg")

        dream.onDetachedFromWindow()
        val last = shown(iv)
        // Long enough for the next frame's timer, download and fade, had the show gone on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(last, shown(iv))
    }

    @Test fun feedKeepsOnlyPhotosWithTheirOrientationAndTheScreensaverStarMinimum() {
        val feed = SlideshowFeed.Feed(SlideshowFeed.Ctx(0, album = album)).apply { ensureMore(0) }
        // clip.mp4 is in the album but never in a slideshow.
        assertEquals(4, feed.size)
        assertTrue(feed.exhausted)
        for ((name, look) in looks) {
            val i = feed.indexOfId(ids.getValue(name))
            assertEquals(name, look.second, feed.get(i)!!.landscape)
            assertEquals(ApiClient.photoFileUrl(ids.getValue(name)), feed.get(i)!!.url)
        }

        runBlocking { ApiClient.ratePhoto(ids.getValue("sea.jpg"), 4) }
        Prefs.slideshowAlbum = album
        Prefs.slideshowStarMin = 3
        val best = SlideshowFeed.Feed().apply { ensureMore(0) }
        assertEquals(listOf(0), listOf(best.indexOfId(ids.getValue("sea.jpg"))))
        assertEquals(1, best.size)
    }

    @Test fun dayContextPlaysOnlyThatDay() {
        // sea.jpg was taken on 2021-07-14, sky.jpg on 2021-05-03.
        val feed = SlideshowFeed.Feed(SlideshowFeed.Ctx(0, "star", "photo", day = "20210714")).apply { ensureMore(0) }
        assertTrue(feed.indexOfId(ids.getValue("sea.jpg")) >= 0)
        assertEquals(-1, feed.indexOfId(ids.getValue("sky.jpg")))
    }
}
