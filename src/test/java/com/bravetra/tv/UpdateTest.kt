/*
 * Update check against the stub server's tv_app_version.json and tv_app.apk: the settings button,
 * UpdateDialog's install path and «Не напоминать», and the quiet start check in AppRoot.
 */
package com.bravetra.tv

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.bravetra.tv.ui.SettingsScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Re-evaluated on each use; the data folder is the stub's and is shared by every test in the
     * JVM.
     */
    private val versionFile get() = File(TestServer.dataDir, "tv_app_version.json")

    @Before fun setUp() {
        TestServer.connect(app)
        // The installer test checks that exactly these 200,000 bytes arrive in the cache.
        File(TestServer.dataDir, "tv_app.apk").writeBytes(ByteArray(200_000) { it.toByte() })
    }

    /**
     * Without this, a version file left in the shared data folder would offer an update to later
     * tests.
     */
    @After fun tearDown() { versionFile.delete() }

    // The manifest's build is 1.
    private fun serve(code: Int) = versionFile.writeText(
        """{"versionName": "9.$code", "versionCode": $code, "builtAt": "2026-12-01 10:00"}""")

    /**
     * Substring match: dialog texts include version details around the checked words.
     */
    private fun has(text: String) =
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = rule.waitUntil(20_000) { has(text) }
    private fun tap(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    @Test fun settingsCheckShowsDialogThatDownloadsAndInstalls() {
        serve(2)
        rule.setContent { SettingsScreen {} }
        tap("Проверить обновления")
        // Built from the served versionName, versionCode and builtAt; serve(2) gives "9.2" and
        // build 2.
        waitText("Новая версия: 9.2 (build 2) — собрана 2026-12-01 10:00")

        // No install permission yet: the unknown-sources screen opens first.
        rule.onNodeWithText("Установить").performClick()
        waitText("Разрешите «Установка из неизвестных источников»")
        val perm = shadowOf(app).nextStartedActivity
        // Without the install permission, the first tap opens this settings screen instead of
        // installing.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Установить").performClick()
        rule.waitUntil(20_000) { !has("Доступно обновление") }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // A content URI with a read grant lets the installer read the downloaded file.
        assertEquals("content", install.data!!.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(200_000L, File(app.cacheDir, "tv_app.apk").length())
    }

    @Test fun settingsCheckReportsLatestOrMissingFile() {
        // A served code equal to the build of 1 is reported as up to date; deleting the file then
        // gives the missing-file message.
        serve(1)
        rule.setContent { SettingsScreen {} }
        tap("Проверить обновления")
        waitText("У вас последняя версия (build 1)")
        versionFile.delete()
        tap("Проверить обновления")
        waitText("Сервер не ответил (нет tv_app_version.json?)")
    }

    @Test fun skipVersionKeepsStartCheckQuiet() {
        serve(3)
        // Reconnects without logging in; the start check below still finds the update.
        TestServer.connect(app, login = false)
        // Cleared so that code 3 is not already skipped before the dialog is answered.
        Prefs.updateSkipCode = 0
        var run by mutableStateOf(0)
        // Changing run throws away AppRoot and builds it again, which runs its start check once
        // more.
        rule.setContent { key(run) { AppRoot() } }
        waitText("Доступно обновление")
        rule.onNodeWithText("Не напоминать").performClick()
        rule.waitUntil(5_000) { !has("Доступно обновление") }
        assertEquals(3, Prefs.updateSkipCode)

        // waitUntil must time out: failure within 3 s means the skipped code 3 raised no dialog.
        run++   // a fresh start check
        assertTrue(runCatching { rule.waitUntil(3_000) { has("Доступно обновление") } }.isFailure)
    }
}
