/*
 * Photo viewer (ViewerScreen) against the stub server: showing a photo and its neighbours, D-pad and
 * swipe steps with paging, framing saved per orientation, the panel actions, deletion, and the
 * video pane with its fallback to the TV rendition.
 */
package com.bravetra.tv

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.swipeLeft
import androidx.media3.common.PlaybackException
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import coil.request.ImageResult
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.net.ApiException
import com.bravetra.tv.net.SlideshowFeed
import com.bravetra.tv.ui.VideoPaneListener
import com.bravetra.tv.ui.ViewerScreen
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * Drives ViewerScreen and ViewerActivity inside Robolectric activities against TestServer,
 * checking both what the screen shows and what reaches the server through ApiClient. setUp
 * connects to the stub server and installs a Coil loader whose interceptor records every requested
 * image URL in images. Most waits poll that list through until, which advances the main looper by
 * 50 ms on each poll. Each test imports a fresh set of files with import(), then show() builds a
 * new activity and waits until the start item's photo or thumbnail has been requested. Key
 * presses, clicks and waitText act through the compose rule, and closed counts calls to the
 * viewer's close callback.
 */
@OptIn(ExperimentalTestApi::class)
// Robolectric keeps each test's activity alive; the playing video has its own class (ViewerVideoTest).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class ViewerTest {
    // Effects resume on the test's main thread (the player must only be touched there).
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Set by show() for each new screen; the framing test uses it to press Back.
     */
    private lateinit var activity: ComponentActivity
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /** Every image Coil is asked for. */
    private val images = mutableListOf<String>()
    /**
     * Incremented by the close callback passed in show(); the delete test expects it to stay 0
     * while a photo remains and to reach 1 once none is left.
     */
    private var closed = 0

    /**
     * JUnit makes a new instance for each test, so images and closed start empty, but the Coil
     * loader is a global singleton and is replaced here before every test.
     */
    @Before fun setUp() {
        TestServer.connect(app)
        Coil.setImageLoader(ImageLoader.Builder(app).components {
            add(object : Interceptor {
                override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
                    // The URL is recorded before proceed, so it counts as requested even if the
                    // load later fails. The lock is needed because Coil may run interceptors off
                    // the main thread, and requested() reads under the same lock.
                    synchronized(images) { images += chain.request.data.toString() }
                    return chain.proceed(chain.request)
                }
            })
        }.build())
    }

    /** A fresh import: its files' folder and its photos and video, oldest first. */
    private fun import(): Pair<File, List<Photo>> {
        val dir = TestServer.importPhotos()
        // perPage 100 with sort "old" fetches the whole import in a fixed order, because the tests
        // index into the list by position.
        return dir to runBlocking { ApiClient.listPhotos(folder = dir.path, perPage = 100, sort = "old").items }
    }

    /**
     * start indexes into ids, and loadMore is handed straight to the screen as its paging
     * callback; null gives a viewer with no paging. The three-argument callback ignores its
     * arguments.
     */
    private fun show(ids: List<Int>, start: Int = 0, loadMore: (suspend (Int) -> List<Int>)? = null) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ViewerScreen(ids, start, { closed++ }, { _, _, _ -> }, loadMore) }
        // Shown: the photo, or a video's thumbnail until its first frame.
        until { requested(ApiClient.photoFileUrl(ids[start])) || requested(ApiClient.thumbnailUrl(ids[start])) }
    }

    private fun key(k: Key) = rule.onRoot().performKeyInput { pressKey(k) }
    /**
     * Matches a substring in any node, so it also finds text that sits inside a longer label.
     */
    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    private fun requested(url: String) = synchronized(images) { url in images }
    /** Waits for a condition the screen does not show; the main looper runs meanwhile. */
    private fun until(c: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); c() }
    /**
     * OK opens the panel, whose header shows the filename, two spaces and a star. It is matched as
     * a substring, so any rating may follow the star.
     */
    private fun openPanel(p: Photo) { key(Key.DirectionCenter); waitText("${p.filename}  ★") }
    /**
     * The failure is kept rather than thrown, so tests can read ApiException.code, which is 404
     * when no framing is stored for that orientation.
     */
    private fun crop(id: Int, o: String) = runBlocking { runCatching { ApiClient.getPhotoCrop(id, o) } }

    /**
     * Only the current photo should have its full file loaded. Its neighbours (indices 2, 3 and 0
     * around start 1) get only thumbnails, so the full file for index 0 must never be requested.
     */
    @Test fun showsTheStartPhotoAndWarmsItsNeighbours() {
        val ids = import().second.filter { it.typeFile == "photo" }.map { it.id }
        show(ids, start = 1)
        until { requested(ApiClient.photoFileUrl(ids[1])) }
        until { listOf(2, 3, 0).all { requested(ApiClient.thumbnailUrl(ids[it])) } }
        assertFalse(requested(ApiClient.photoFileUrl(ids[0])))
    }

    @Test fun dpadAndSwipeStepPagingInMoreIds() {
        val ids = import().second.filter { it.typeFile == "photo" }.map { it.id }
        // The at() checks read Prefs.ssPhotoId, so a slideshow session is started first for the
        // viewer to keep that value up to date.
        SlideshowShortcut.startSession(app, SlideshowFeed.Ctx(ids[0]))
        val asked = mutableListOf<Int>()
        // The first three ids, then page 2 repeats the third and adds the fourth.
        show(ids.take(3)) { page -> asked += page; if (page == 2) listOf(ids[2], ids[3]) else emptyList() }
        fun at(i: Int) = until { Prefs.ssPhotoId == ids[i] }
        key(Key.DirectionRight); at(1)
        until { asked.isNotEmpty() }
        // The first step already asks the feed for page 2, before the end of the three ids is
        // reached.
        assertEquals(2, asked[0])
        key(Key.DirectionRight); at(2)
        // Reaching ids[3] in one step from ids[2] shows that the repeated ids[2] from page 2 was
        // not added a second time; otherwise this wait would see ids[2] again and time out.
        key(Key.DirectionRight); at(3)
        // Right at the last id, followed by Left, lands on ids[2], so Right did not move past
        // ids[3].
        key(Key.DirectionRight); key(Key.DirectionLeft); at(2)
        // The test waits for the full photo to load before swiping, then expects the swipe left to
        // step forward the same way Right does.
        until { requested(ApiClient.photoFileUrl(ids[2])) }
        rule.onRoot().performTouchInput { swipeLeft() }
        at(3)
    }

    @Test fun aViewerMadeAnewAfterANestedOneDoesNotPageInItsFeed() {
        val ids = import().second.filter { it.typeFile == "photo" }.map { it.id }
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ViewerActivity.open(host, ids.take(2), 0, null)
        val first = shadowOf(host).nextStartedActivity
        val nestedAsked = mutableListOf<Int>()
        ViewerActivity.open(host, ids.drop(2), 0) { page -> nestedAsked += page; listOf(ids[1]) }
        // The nested viewer pages in its own feed.
        val nested = Robolectric.buildActivity(ViewerActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        until { requested(ApiClient.photoFileUrl(ids[2])) }
        key(Key.DirectionRight)
        until { nestedAsked == listOf(2) }
        nested.destroy()
        // The first viewer is made again (a configuration change) after the nested one opened.
        val ctl = Robolectric.buildActivity(ViewerActivity::class.java, first).setup()
        until { requested(ApiClient.photoFileUrl(ids[0])) }
        key(Key.DirectionRight)
        until { requested(ApiClient.photoFileUrl(ids[1])) }
        // Lets any late paging call run before the check, so nestedAsked must still be exactly
        // [2].
        rule.waitForIdle()
        assertEquals(listOf(2), nestedAsked)
        ctl.destroy()
    }

    @Test fun framingIsSavedPerOrientationReadBackAndReset() {
        val photos = import().second.filter { it.typeFile == "photo" && it.width!! > it.height!! }
        // The destructuring needs at least two landscape photos, otherwise component2 throws.
        val (a, b) = photos.map { it.id }
        // b has a stored framing; a has none and opens filled (320×240 on a 16:9 landscape screen).
        runBlocking { ApiClient.savePhotoCrop(b, "landscape", 2f, 0.1f, -0.05f) }
        Prefs.viewerScale = "fill"
        show(listOf(a, b))
        until { requested(ApiClient.thumbnailUrl(b)) }   // after a's crop was asked for
        openPanel(photos[0])
        rule.onNodeWithText("Сохранить кадр").performClick()
        waitText("Позиция сохранена (альбом)")
        // The filled scale is the screen aspect over the photo aspect: (16/9)/(4/3) ≈ 1.333, with
        // 0.02 tolerance.
        assertEquals(16f / 9f / (4f / 3f), crop(a, "landscape").getOrThrow().scale, 0.02f)
        // Only the landscape orientation was saved, so the portrait lookup fails with 404.
        assertEquals(404, (crop(a, "portrait").exceptionOrNull() as ApiException).code)

        activity.onBackPressedDispatcher.onBackPressed()   // hides the panel
        key(Key.DirectionRight)
        until { requested(ApiClient.thumbnailUrl(a)) }   // after b's crop was read
        openPanel(photos[1])
        rule.onNodeWithText("Сохранить кадр").performClick()
        waitText("Позиция сохранена")
        val back = crop(b, "landscape").getOrThrow()
        // Rounding to two decimals absorbs float drift. For example, 0.1f × 100 rounds to 10 and
        // returns 0.1f, so the stored values compare exactly after the save.
        assertEquals(listOf(2f, 0.1f, -0.05f), listOf(back.scale, back.pan_x, back.pan_y).map { Math.round(it * 100) / 100f })
        // Signed out, the reset tells of the failure, and the server keeps the framing.
        val token = ApiClient.token
        ApiClient.token = null
        rule.onNodeWithText("Сбросить кадр").performClick()
        waitText("Кадрирование: Not authenticated")
        ApiClient.token = token
        assertEquals(2f, crop(b, "landscape").getOrThrow().scale, 0.01f)
        // With the token restored, the same reset succeeds and the stored framing is gone (404).
        rule.onNodeWithText("Сбросить кадр").performClick()
        waitText("Позиция сброшена")
        assertEquals(404, (crop(b, "landscape").exceptionOrNull() as ApiException).code)
    }

    @Test fun panelRatesDescribesSharesAndShowsInfo() {
        val (dir, items) = import()
        val p = items.first { it.typeFile == "photo" }
        show(listOf(p.id))
        openPanel(p)
        rule.onNodeWithText("★4").performClick()
        // The rating is checked on the server first, and only then in the panel header.
        until { runBlocking { ApiClient.getPhoto(p.id).star } == 4 }
        waitText("${p.filename}  ★4")

        rule.onNodeWithText("Описание").performClick()
        // Pressing Описание makes the server fill in a description; the test waits for it and then
        // for the same text on screen.
        until { runBlocking { ApiClient.getPhoto(p.id).description } != null }
        waitText(runBlocking { ApiClient.getPhoto(p.id).description!! })

        rule.onNodeWithText("Инфо").performClick()
        // The imported test photos are 320 px wide.
        waitText("width: 320")

        rule.onNodeWithText("Поделиться").performClick()
        until { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND of image/jpeg whose stream URI comes from the app's
        // file provider authority.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.bravetra.tv.files", uri.authority)
        // The shared file is a copy in cacheDir, named by the URI's last segment, and must match
        // the imported original byte for byte.
        assertArrayEquals(File(dir, p.filename!!).readBytes(), File(app.cacheDir, uri.lastPathSegment!!).readBytes())
    }

    @Test fun longOkOpensThePhotoActionsMenu() {
        val p = import().second.first { it.typeFile == "photo" }
        show(listOf(p.id))
        until { requested(ApiClient.photoFileUrl(p.id)) }
        rule.onRoot().performKeyInput { keyDown(Key.DirectionCenter) }
        // Holding OK for 700 ms of the compose clock before release makes this a long press rather
        // than a tap that would open the panel.
        rule.mainClock.advanceTimeBy(700)
        rule.onRoot().performKeyInput { keyUp(Key.DirectionCenter) }
        waitText("Скачать")
        rule.onNodeWithText("Закрыть").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Скачать", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun deleteAdvancesAndClosesWhenNoneIsLeft() {
        val (a, b) = import().second.filter { it.typeFile == "photo" }
        show(listOf(a.id, b.id))
        openPanel(a)
        rule.onNodeWithText("Удалить").performClick()
        // Deleting the first of two photos moves the viewer on to the next one instead of closing.
        waitText("${b.filename}  ★")
        assertEquals(404, runBlocking { runCatching { ApiClient.getPhoto(a.id) } }.exceptionOrNull().let { (it as ApiException).code })
        assertEquals(0, closed)
        // Deleting the only remaining photo closes the viewer exactly once.
        rule.onNodeWithText("Удалить").performClick()
        until { closed == 1 }
        assertEquals(404, runBlocking { runCatching { ApiClient.getPhoto(b.id) } }.exceptionOrNull().let { (it as ApiException).code })
    }


    /**
     * The listener is tested directly, without a screen. The first error switches to the TV
     * rendition, the second requests a retry, and once giveUp is set a further error requests
     * nothing.
     */
    @Test fun videoErrorsTryTheTvRenditionThenOneRetryThenGiveUp() {
        val tv = mutableStateOf(false); val giveUp = mutableStateOf(false); val retryRequested = mutableStateOf(false)
        val l = VideoPaneListener(mutableStateOf(false), {}, tv, giveUp, retryRequested)
        val err = PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        l.onPlayerError(err)
        assertTrue(tv.value); assertFalse(retryRequested.value)
        l.onPlayerError(err)
        assertTrue(retryRequested.value)
        retryRequested.value = false; giveUp.value = true
        l.onPlayerError(err)
        assertFalse(retryRequested.value)
    }
}
