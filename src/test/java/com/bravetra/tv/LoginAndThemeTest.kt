/*
 * The login button while busy, and the theme palette with the status-bar icons, in a class of their
 * own: a composition left by MainTest's screens kept Compose from going idle for these now and then.
 */
package com.bravetra.tv

import android.view.WindowInsetsController
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.ui.LoginScreen
import com.bravetra.tv.ui.accent
import com.bravetra.tv.ui.bgCard
import com.bravetra.tv.ui.bgDark
import com.bravetra.tv.ui.textPrimary
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginAndThemeTest : MainActivityTestBase() {
    @Test fun loginButtonIgnoresPressesWhileBusy() {
        var loggedIn = 0
        rule.setContent { LoginScreen { loggedIn++ } }
        type(1, TestServer.USER)
        type(2, TestServer.PASSWORD)
        // The click action is taken straight from the semantics node so that both presses can run
        // in one UI-thread block, with no recomposition between them.
        val press = rule.onNodeWithText("Войти").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // The ring is emptied under its own lock, so the count below sees only requests made by
        // these two presses.
        synchronized(ApiClient.logRing) { ApiClient.logRing.clear() }
        rule.runOnUiThread { press(); press() }
        // Waits up to 10 seconds for the login callback to run at least once.
        rule.waitUntil(10_000) { loggedIn > 0 }
        // Exactly one login POST in the log proves that the second press sent nothing while the
        // first request was busy.
        assertEquals(1, ApiClient.ringText().lines().count { it.startsWith("REQ POST") && "/api/auth/login" in it })
    }

    @Test fun paletteAndStatusBarFollowThemeAndAccent() {
        Prefs.accentColor = 0xFF22C55E
        // Prefs picks the palette, while this state only triggers the recomposition that reads it.
        var mode by mutableStateOf("light")
        var seen = listOf<Color>()
        // key(mode) restarts the group whenever mode changes, so the four theme values are read
        // again and stored in seen after each switch.
        rule.setContent { key(mode) { seen = listOf(bgDark, bgCard, textPrimary, accent) } }
        val white = Color(0xFFFFFFFF)
        for ((m, palette) in listOf(
            "light" to listOf(Color(0xFFF2F2F7), white, Color(0xFF111111)),
            "dark" to listOf(Color(0xFF000000), Color(0xFF1C1C1E), white),
            "blue" to listOf(Color(0xFF0F1123), Color(0xFF16213E), white),
            "system" to listOf(Color(0xFFF2F2F7), white, Color(0xFF111111)),   // Robolectric's day mode
        )) {
            // Both are set: the preference first, then the state that forces the new read.
            Prefs.themeMode = m; mode = m
            rule.waitForIdle()
            // The mode is the failure message; the expected list is the mode's three colours plus
            // the accent set above, e.g. for dark: 000000, 1C1C1E, FFFFFF, 22C55E.
            assertEquals(m, palette + Color(0xFF22C55E), seen)
        }

        for ((m, lightIcons) in listOf("light" to true, "dark" to false, "blue" to false)) {
            Prefs.themeMode = m
            // Each pass starts a fresh MainActivity, which the base class destroys after the test,
            // and reads the appearance flags of its decor view's insets controller.
            val bars = startMain().window.decorView.windowInsetsController!!.systemBarsAppearance
            // The light-status-bars bit is expected only for the light theme.
            assertEquals(m, lightIcons, bars and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS != 0)
        }
    }
}
