/*
 * Login, start screen, main navigation menu, log out, idle slideshow start and theme, through
 * MainActivity, AppRoot and MainScreen against the stub server.
 */
package com.bravetra.tv

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.net.SettingsSync
import com.bravetra.tv.ui.FacesState
import com.bravetra.tv.ui.GalleryState
import com.bravetra.tv.ui.MainScreen
import com.bravetra.tv.ui.NavMenu
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// The tests that start MainActivity (whose Home screen keeps working after the test) run last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class MainTest : MainActivityTestBase() {
    /**
     * Substring matching over all nodes, so the text counts as present when any node contains it,
     * even if several do.
     */
    private fun has(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Both waits poll for up to 10 seconds and fail the test on timeout.
     */
    private fun waitText(text: String) = rule.waitUntil(10_000) { has(text) }
    private fun waitGone(text: String) = rule.waitUntil(10_000) { !has(text) }
    /**
     * With scroll the node is first scrolled into view, which is needed for rows below the visible
     * part of a menu.
     */
    private fun tap(text: String, scroll: Boolean = false) =
        rule.onNodeWithText(text, substring = true).apply { if (scroll) performScrollTo() }.performClick()
    private fun hamburger() = rule.onNodeWithText("☰").performClick()
    /**
     * Back goes through the activity's dispatcher on the UI thread, then waits for idle so the
     * next asserts see the result.
     */
    private fun back(act: ComponentActivity) { rule.runOnUiThread { act.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
    /**
     * Shows MainScreen alone on the given tab with a fresh FacesState and do-nothing callbacks, so
     * nothing outside the screen reacts.
     */
    private fun mainScreen(tab: Int, gs: GalleryState) =
        rule.setContent { MainScreen(tab, gs, FacesState(), { _, _, _ -> }, { _, _ -> }, {}) }

    @Test fun startsOnLoginWithoutTokenAndLogsInPullingSettings() {
        SettingsSync.init(app)
        runBlocking {
            // The server gets slideshow_count 321 for this device, stamped a minute ahead; the
            // last assert then shows that login pulled it into Prefs.
            ApiClient.putTvSettings(SettingsSync.deviceKey, mapOf("slideshow_count" to 321), System.currentTimeMillis() + 60_000)
        }
        // Clearing both the saved and the in-memory token makes MainActivity start on the login
        // screen.
        Prefs.logout(); ApiClient.token = null
        startMain()
        waitText("Вход в архив")

        // The field index follows the order of editable nodes: 0 is the server URL, 1 the user, 2
        // the password.
        type(0, TestServer.url)
        type(1, TestServer.USER)
        type(2, "wrong")
        tap("Войти")
        waitText("Incorrect username or password")
        // A failed login must leave no token saved.
        assertNull(Prefs.token)

        type(2, TestServer.PASSWORD)
        tap("Войти")
        waitGone("Вход в архив")
        assertTrue(!Prefs.token.isNullOrBlank())
        assertEquals(TestServer.url, Prefs.serverUrl)
        assertEquals(321, Prefs.slideshowCount)
    }

    @Test fun storedTokenStartsOnHomeAndDpadDrivesTheMenu() {
        val act = startMain()
        rule.waitForIdle()
        assertFalse(has("Вход в архив"))
        // Sends only key-down events, on the UI thread, then waits for idle.
        val key = { code: Int -> rule.runOnUiThread { act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) }; rule.waitForIdle() }

        // Left moves focus while it can; at the left edge it opens the menu.
        val left = { repeat(8) { if (!has("Навигация")) key(KeyEvent.KEYCODE_DPAD_LEFT) }; waitText("Навигация") }
        left()
        key(KeyEvent.KEYCODE_DPAD_DOWN); key(KeyEvent.KEYCODE_DPAD_CENTER)   // Карта
        // Robolectric only records the started intent, so the map row is checked through the
        // intent's class name.
        assertEquals(MapActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        waitGone("Навигация")

        left()
        // Four steps down and one up land on the service row.
        repeat(4) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        key(KeyEvent.KEYCODE_DPAD_UP); key(KeyEvent.KEYCODE_ENTER)           // Сервис
        waitText("Обслуживание")
        back(act)
        waitGone("Обслуживание")
    }

    @Test fun hamburgerMenuChoicesReachGalleryAndBackUnwinds() {
        touch(true)
        // The album the photos land in is named after the imported directory.
        val album = TestServer.importPhotos().name
        val gs = GalleryState()
        mainScreen(3, gs)
        val choose = { field: String, option: String ->
            hamburger(); tap(field, scroll = true); waitText(option); tap(option, scroll = true); waitGone("Навигация")
        }
        choose("Сортировка", "Новые")
        choose("Тип", "Видео")
        choose("Альбом", "   $album")   // the menu row, not the import task on the Service screen
        assertEquals("new", gs.sort)
        assertEquals("video", gs.typeFile)
        assertEquals(album, gs.album)

        // Opening the settings must not open the Service screen as well.
        hamburger(); tap("Настройки")
        waitText("Выйти")
        // The settings begin below the hamburger button.
        assertTrue(rule.onNodeWithText("Сервер").getBoundsInRoot().top >= rule.onNodeWithText("☰").getBoundsInRoot().bottom)
        assertFalse(has("Обслуживание"))

        hamburger(); waitText("Навигация")
        // Each back unwinds one layer: first the menu, then the settings along with the hamburger
        // button, and last the filters chosen above.
        back(rule.activity)
        assertFalse(has("Навигация")); assertTrue(has("Выйти"))
        back(rule.activity)
        assertFalse(has("Выйти")); assertTrue(rule.onAllNodesWithText("☰").fetchSemanticsNodes().isEmpty())
        back(rule.activity)
        assertFalse(gs.hasActiveFilters)
    }

    @Test fun logoutReturnsToLogin() {
        rule.setContent { AppRoot() }
        // The request is made once Compose is idle, so it reaches the composed AppRoot.
        rule.runOnIdle { NavMenu.requestOpen() }
        tap("Настройки")
        tap("Выйти", scroll = true)
        waitText("Вход в архив")
        assertNull(Prefs.token)
        // Logout must clear the saved token and the in-memory one.
        assertNull(ApiClient.token)
    }

    /**
     * Returns the intent started after a 60-second idle span, or null if none was started; the
     * running flags are static, so they are reset first.
     */
    private fun idleStart(): android.content.Intent? {
        Prefs.slideshowIdleSec = 60
        SlideshowActivity.running = false; ViewerActivity.running = false; MapActivity.running = false
        mainScreen(3, GalleryState().apply { sort = "new" })
        // The idle span is counted from this moment.
        MainActivity.lastInteraction = SystemClock.elapsedRealtime()
        rule.mainClock.advanceTimeBy(3_500)
        // Within the first 3.5 seconds, well below the threshold, nothing may be started.
        assertNull(shadowOf(app).nextStartedActivity)
        // Looper time moves 61 seconds, past the 60-second threshold; the further 3.5 seconds of
        // Compose clock give the screen its chance to act.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        rule.mainClock.advanceTimeBy(3_500)
        return shadowOf(app).nextStartedActivity
    }

    @Test fun idleStartsSlideshowWithGalleryFilters() {
        val i = idleStart()!!
        assertEquals(SlideshowActivity::class.java.name, i.component!!.className)
        // The slideshow inherits the gallery's filters: mode "filter" and the sort set in
        // idleStart.
        assertEquals("filter", i.getStringExtra("mode"))
        assertEquals("new", i.getStringExtra("sort"))
    }

    @Test fun idleSlideshowNeverStartsOnTouchDevices() {
        // This is the same sequence, but with the touchscreen feature on, so no intent may be
        // started.
        touch(true)
        assertNull(idleStart())
    }
}
