/*
 * Settings screen against the stub server: server check, preference chips, settings in the cloud,
 * and the SettingsSync rules (debounced auto-push, newer-wins pull).
 */
package com.bravetra.tv

import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.net.SettingsSync
import com.bravetra.tv.ui.SettingsScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Tests call showScreen themselves, so they can set Prefs before the screen first reads them.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun setUp() {
        TestServer.connect(app)
        Prefs.themeMode = "system"   // light palette under Robolectric: unselected chip text is dark
    }

    /**
     * Being Compose state, toggling this recomposes the content and removes or restores
     * SettingsScreen.
     */
    private var shown by mutableStateOf(true)
    private fun showScreen() = rule.setContent { if (shown) SettingsScreen {} }
    /**
     * The waitForIdle between the two writes lets the screen actually leave composition; otherwise
     * both writes would fall into one frame and the screen would never be rebuilt from Prefs.
     */
    private fun reopen() { shown = false; rule.waitForIdle(); shown = true; rule.waitForIdle() }
    private fun tap(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()
    /**
     * Substring match with a 20 s limit, long enough for server round trips.
     */
    private fun waitText(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    /** Taps text field number [field] (0 server, 1 interval, 2 count) to make it editable, then types. */
    private fun type(field: Int, text: String) {
        // Fields are taken in screen order. After the tap, only the tapped field carries a SetText
        // action, so the onNode call below finds exactly one node; the whole text is replaced.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))[field].performScrollTo()
            .performTouchInput { click() }
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
    }

    /** A TvChip is selected when its label is drawn white on the accent background. */
    private fun SemanticsNodeInteraction.selected(): Boolean {
        val out = mutableListOf<TextLayoutResult>()
        // The semantics action fills the list with the label's layout; !! fails for a node without
        // that action.
        fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out[0].layoutInput.style.color == Color.White
    }

    @Test fun serverSaveAndVerify() {
        showScreen()
        // Typed with a trailing slash; the asserts show it is saved without one.
        type(0, TestServer.url + "/")
        tap("Сохранить и проверить")
        waitText(" — ok")
        assertEquals(TestServer.url, Prefs.serverUrl)
        assertEquals(TestServer.url, ApiClient.baseUrl)

        // Nothing listens on port 1, so the check fails. baseUrl is still updated, which shows the
        // URL is saved even when the check fails.
        type(0, "http://127.0.0.1:1")
        tap("Сохранить и проверить")
        waitText("Сервер недоступен")
        assertEquals("http://127.0.0.1:1", ApiClient.baseUrl)
        // A path prefix (a reverse-proxy subfolder) stays in front of every endpoint.
        ApiClient.baseUrl = "http://127.0.0.1:1/photos/"
        // "/photos/" plus "/api/thumbnail/7" joins into one slash, not two.
        assertEquals("http://127.0.0.1:1/photos/api/thumbnail/7", ApiClient.buildUrl("/api/thumbnail/7").toString())
    }

    @Test fun preferenceChipsWritePrefsAndShowState() {
        // Starting from "fill" makes the no-crop tap a visible change to "".
        Prefs.viewerScale = "fill"
        showScreen()
        // "2" and "8" must each be the only node with that label; the asserts map them to portrait
        // 2 and landscape 8.
        tap("Полки"); tap("2"); tap("8")
        tap("Без обрезания")
        tap("Светлая")
        // The colour row scrolls sideways inside the column; performScrollTo leaves it off-screen.
        rule.onNodeWithText("Синий").performSemanticsAction(SemanticsActions.OnClick)
        // The "5 мин" chip is stored as 5 × 60 = 300 seconds in slideshowIdleSec.
        tap("Новые фото"); tap("★3+"); tap("5 мин")
        tap("Проверять при запуске")
        // Interval and count go to Prefs after the save button, whose confirmation names the
        // interval.
        type(1, "15"); type(2, "40")
        tap("Сохранить настройки заставки")
        waitText("Сохранено: интервал 15с")
        assertEquals("rows", Prefs.galleryLayout)
        assertEquals(2, Prefs.galleryColsPortrait)
        assertEquals(8, Prefs.galleryColsLandscape)
        assertEquals("", Prefs.viewerScale)
        assertEquals("light", Prefs.themeMode)
        assertEquals(0xFF3B82F6L, Prefs.accentColor)
        assertEquals("new", Prefs.slideshowSource)
        assertEquals(3, Prefs.slideshowStarMin)
        assertEquals(300, Prefs.slideshowIdleSec)
        assertFalse(Prefs.autoUpdateCheck)
        assertEquals(15, Prefs.slideshowIntervalSec)
        assertEquals(40, Prefs.slideshowCount)

        // After the rebuild, chip state is drawn again from Prefs, so the checks below read stored
        // values, not leftover UI state.
        reopen()
        assertTrue(rule.onNodeWithText("Без обрезания").selected())
        assertFalse(rule.onNodeWithText("На весь экран").selected())
        assertTrue(rule.onNodeWithText("Полки").selected())
        assertTrue(rule.onNodeWithText("★3+").selected())

        tap("Открыть системные настройки заставки")
        // Robolectric records the started intent instead of opening a screen.
        assertEquals(Settings.ACTION_DREAM_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // From here on, startActivity throws when no activity resolves the intent, so the screen
        // shows its failure message.
        shadowOf(app).checkActivities(true)
        tap("Открыть системные настройки заставки")
        waitText("Не удалось открыть настройки")
    }

    @Test fun cloudSaveAndRestoreReport() {
        showScreen()
        tap("⬆ Сохранить на сервер")
        waitText("Настройки сохранены на сервер")
        tap("⬇ Восстановить с сервера")
        // Right after a save, the server copy is not newer than the local timestamp, so restore
        // applies nothing.
        waitText("На сервере нет более новой копии")
        // Without a token the push is refused.
        Prefs.token = null
        tap("⬆ Сохранить на сервер")
        waitText("Не удалось сохранить (нет входа?)")
    }

    @Test fun syncedChangeIsPushedOnceAboutTwoSecondsLater() {
        // Clears the private static appContext so init binds to this test's application rather
        // than one left by an earlier test.
        SettingsSync::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        SettingsSync.init(app)
        // Cleared under its own lock so the count below sees only this test's requests.
        synchronized(ApiClient.logRing) { ApiClient.logRing.clear() }
        val before = Prefs.settingsUpdatedAt
        Prefs.slideshowCount = 123
        Thread.sleep(500)
        Prefs.slideshowIntervalSec = 42
        val changed = System.currentTimeMillis()
        // A push shows up as a new settingsUpdatedAt; the loop gives up after 10 s.
        while (Prefs.settingsUpdatedAt == before && System.currentTimeMillis() - changed < 10_000) Thread.sleep(50)
        val elapsed = System.currentTimeMillis() - changed
        // Timed from the second change: a timer started by the first change would fire about 1500
        // ms here, so 1800–4000 ms shows the delay restarted on the later change.
        assertTrue("pushed after $elapsed ms", elapsed in 1_800..4_000)
        // Extra time for any second push to land before counting.
        Thread.sleep(2_500)
        assertEquals(1, ApiClient.ringText().lines().count { it.startsWith("REQ PUT") && "tv-settings" in it })
        val data = runBlocking { ApiClient.getTvSettings(SettingsSync.deviceKey)!! }.getAsJsonObject("data")
        assertEquals(123, data.get("slideshow_count").asInt)
        // Both values reach the server in that one push.
        assertEquals(42, data.get("slideshow_interval").asInt)
    }

    @Test fun pullAppliesOnlyNewerServerCopy() = runBlocking {
        val device = SettingsSync.deviceKey
        // Local copy stamped now; a server copy 5 s newer is applied and pull returns true, while
        // one 1 s older is left alone and pull returns false.
        Prefs.settingsUpdatedAt = System.currentTimeMillis()
        ApiClient.putTvSettings(device, mapOf("slideshow_count" to 77), Prefs.settingsUpdatedAt + 5_000)
        assertTrue(SettingsSync.pullAndApply())
        assertEquals(77, Prefs.slideshowCount)
        ApiClient.putTvSettings(device, mapOf("slideshow_count" to 55), Prefs.settingsUpdatedAt - 1_000)
        assertFalse(SettingsSync.pullAndApply())
        assertEquals(77, Prefs.slideshowCount)
    }
}
