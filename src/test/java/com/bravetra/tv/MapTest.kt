/*
 * Map of photo locations (issue 12) against the stub server: MapActivity opened on a photo loads the
 * server's map page centred on it, the focus is used once, and the page holds the photos with GPS.
 */
package com.bravetra.tv

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.ui.MapScreen
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    /** The screen the map is opened from (MainScreen's and the tile's context is the activity). */
    private lateinit var opener: Activity

    @Before fun setUp() {
        TestServer.connect(app)
        opener = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun find(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    /** Starts the activity MapActivity.open asked for and returns the URL its WebView was asked to load. */
    private fun loadedUrl(): String {
        val ctl = Robolectric.buildActivity(MapActivity::class.java, shadowOf(opener).nextStartedActivity).setup()
        val web = find(ctl.get().window.decorView)!!
        return shadowOf(web).lastLoadedUrl.also { ctl.destroy() }
    }

    private fun fetch(url: String): String =
        ApiClient.http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    @Test fun mapOpensCentredOnAPhotoAndShowsThePhotosWithGps() {
        val dir = TestServer.importPhotos()
        val photos = runBlocking {
            TestServer.awaitTask(ApiClient.gpsExtract().taskId!!)
            ApiClient.listPhotos(perPage = 50, album = dir.name).items
        }
        val gps = photos.filter { it.latitude != null }
        assertEquals(setOf("sky.jpg", "sea.jpg"), gps.map { it.filename }.toSet())
        val sea = gps.first { it.filename == "sea.jpg" }

        // A tile's map marker.
        MapActivity.open(opener, sea.latitude, sea.longitude, sea.id)
        val url = loadedUrl().toHttpUrl()
        assertEquals("${TestServer.url}/api/map", url.newBuilder().query(null).build().toString())
        assertEquals(ApiClient.token, url.queryParameter("token"))
        assertEquals(sea.latitude!!, url.queryParameter("lat")!!.toDouble(), 1e-9)
        assertEquals(sea.longitude!!, url.queryParameter("lng")!!.toDouble(), 1e-9)
        assertEquals(sea.id.toString(), url.queryParameter("photo_id"))
        val page = fetch(url.toString())
        for (p in gps) assertTrue(page.contains("data-photo-id=\"${p.id}\""))
        assertTrue(page.contains("class=\"dot focused\" data-photo-id=\"${sea.id}\""))

        // The Map tab: all photos with a location, nothing focused (the last focus was used up).
        MapActivity.open(opener)
        val all = loadedUrl().toHttpUrl()
        assertEquals(null, all.queryParameter("lat"))
        assertEquals(null, all.queryParameter("photo_id"))
        val allPage = fetch(all.toString())
        for (p in gps) assertTrue(allPage.contains("data-photo-id=\"${p.id}\""))
        assertFalse(allPage.contains("dot focused"))
    }

    @Test fun focusIsConsumedOnceThoughTheScreenRecomposes() {
        var consumed = 0
        val tick = mutableIntStateOf(0)
        val ctl = Robolectric.buildActivity(ComponentActivity::class.java).create()
        ctl.get().setContent { tick.intValue; MapScreen(Triple(1.0, 2.0, 3)) { consumed++ } }
        ctl.start().resume().visible()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, consumed)
        tick.intValue++
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, consumed)
    }
}
