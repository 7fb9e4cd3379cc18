/*
 * What MainTest and LoginAndThemeTest share: a connected, non-touch app with no update check, text
 * entry into a TvTextField, and MainActivity instances that are torn down after each test.
 */
package com.bravetra.tv

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

abstract class MainActivityTestBase {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    protected val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @Before fun setUp() {
        TestServer.connect(app)
        Prefs.autoUpdateCheck = false
        touch(false)
    }

    @After fun tearDown() = started.forEach {   // its composition must not outlive the test
        (it.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).disposeComposition()
        it.pause().stop().destroy()
    }

    protected fun touch(on: Boolean) =
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, on)
    protected fun type(field: Int, text: String) {   // a TvTextField takes text only after a tap
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))[field]
            .performTouchInput { click() }
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
    }
    protected fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()
}
