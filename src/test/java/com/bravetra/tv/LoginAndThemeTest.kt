/*
 * The login button while busy, and the theme palette with the status-bar icons, in a class of their
 * own: a composition left by MainTest's screens kept Compose from going idle for these now and then.
 */
package com.bravetra.tv

import android.content.pm.PackageManager
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.ui.LoginScreen
import com.bravetra.tv.ui.accent
import com.bravetra.tv.ui.bgCard
import com.bravetra.tv.ui.bgDark
import com.bravetra.tv.ui.textPrimary
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LoginAndThemeTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun setUp() {
        TestServer.connect(app)
        Prefs.autoUpdateCheck = false
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
    }

    private fun type(field: Int, text: String) {   // a TvTextField takes text only after a tap
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))[field]
            .performTouchInput { click() }
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
    }
    private val started = mutableListOf<ActivityController<MainActivity>>()
    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()

    @After fun tearDown() = started.forEach {   // its composition must not outlive the test
        (it.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).disposeComposition()
        it.pause().stop().destroy()
    }

    @Test fun loginButtonIgnoresPressesWhileBusy() {
        var loggedIn = 0
        rule.setContent { LoginScreen { loggedIn++ } }
        type(1, TestServer.USER)
        type(2, TestServer.PASSWORD)
        val press = rule.onNodeWithText("Войти").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        synchronized(ApiClient.logRing) { ApiClient.logRing.clear() }
        rule.runOnUiThread { press(); press() }
        rule.waitUntil(10_000) { loggedIn > 0 }
        assertEquals(1, ApiClient.ringText().lines().count { it.startsWith("REQ POST") && "/api/auth/login" in it })
    }

    @Test fun paletteAndStatusBarFollowThemeAndAccent() {
        Prefs.accentColor = 0xFF22C55E
        var mode by mutableStateOf("light")
        var seen = listOf<Color>()
        rule.setContent { key(mode) { seen = listOf(bgDark, bgCard, textPrimary, accent) } }
        val white = Color(0xFFFFFFFF)
        for ((m, palette) in listOf(
            "light" to listOf(Color(0xFFF2F2F7), white, Color(0xFF111111)),
            "dark" to listOf(Color(0xFF000000), Color(0xFF1C1C1E), white),
            "blue" to listOf(Color(0xFF0F1123), Color(0xFF16213E), white),
            "system" to listOf(Color(0xFFF2F2F7), white, Color(0xFF111111)),   // Robolectric's day mode
        )) {
            Prefs.themeMode = m; mode = m
            rule.waitForIdle()
            assertEquals(m, palette + Color(0xFF22C55E), seen)
        }

        for ((m, lightIcons) in listOf("light" to true, "dark" to false, "blue" to false)) {
            Prefs.themeMode = m
            val bars = startMain().window.decorView.windowInsetsController!!.systemBarsAppearance
            assertEquals(m, lightIcons, bars and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS != 0)
        }
    }
}
