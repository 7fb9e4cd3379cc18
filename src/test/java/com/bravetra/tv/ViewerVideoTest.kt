/*
 * The viewer's video pane against the stub server, in a class of its own: the player is built with
 * the file's URL and falls back to the TV rendition after an error (the stub's clip is no real MP4).
 */
package com.bravetra.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.ui.ViewerScreen
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Loads the single video from a fresh import into ViewerScreen, finds the PlayerView by walking
 * the activity's view tree, and records each distinct media URI the player moves to. It expects
 * exactly the file URL and then the TV rendition URL, with nothing in between. This wait allows 20
 * s, twice as long as in ViewerTest.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class ViewerVideoTest {
    // Effects resume on the test's main thread (the player must only be touched there).
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    private fun until(c: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); c() }
    /**
     * A depth-first search that returns the first PlayerView found, or null if the tree has none.
     */
    private fun View.find(): PlayerView? = this as? PlayerView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }

    @Test fun videoPlaysTheFileThenTheTvRenditionAfterAnError() {
        TestServer.connect(ApplicationProvider.getApplicationContext())
        val dir = TestServer.importPhotos()
        // single() fails unless the import holds exactly one video.
        val v = runBlocking { ApiClient.listPhotos(folder = dir.path, typeFile = "video").items.single() }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ViewerScreen(listOf(v.id), 0, {}, { _, _, _ -> }, null) }
        // The player is attached to the view after composition, so the test polls until the
        // PlayerView has one.
        until { activity.window.decorView.find()?.player != null }
        val player = activity.window.decorView.find()!!.player!!
        val urls = mutableStateListOf<String>()
        // A URI equal to the last one recorded is skipped, so repeated transitions to the same
        // item are not counted twice.
        fun note() { player.currentMediaItem?.localConfiguration?.uri?.toString()?.let { if (urls.lastOrNull() != it) urls += it } }
        // Records the item that is already loaded, since the listener below only sees later
        // transitions.
        note()
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) = note()
        })
        until { urls.contains(ApiClient.videoTvUrl(v.id)) }
        assertEquals(listOf(ApiClient.videoFileUrl(v.id), ApiClient.videoTvUrl(v.id)), urls.toList())
    }
}
