/*
 * Shows a modal dialog that offers the remote build described by AppVersionInfo, printing its
 * version next to the installed one, and lets the user install it, postpone it or skip that
 * version. Installing first checks the install permission and opens its settings screen if it is
 * missing. Otherwise a coroutine downloads the APK with live progress text, hands it to
 * UpdateChecker.installApk and closes the dialog. The remembered downloading, dlProgress and
 * dlMessage state drives the layout: while downloading, the buttons give way to a progress line.
 */
package com.bravetra.tv.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.bravetra.tv.Prefs
import com.bravetra.tv.net.AppVersionInfo
import com.bravetra.tv.net.UpdateChecker
import kotlinx.coroutines.launch

@Composable
fun UpdateDialog(
    remote: AppVersionInfo,
    onDismiss: () -> Unit,
    onSkipVersion: () -> Unit
) {
    val ctx = LocalContext.current
    // Tied to this composable, so an unfinished download is cancelled when the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Set just before the coroutine starts and reset only on failure, so the buttons stay hidden
    // until the download ends or throws.
    var downloading by remember { mutableStateOf(false) }
    var dlProgress by remember { mutableStateOf("") }
    var dlMessage by remember { mutableStateOf<String?>(null) }

    // Back and outside-tap dismissals are ignored while downloading, so the progress line stays
    // visible until the coroutine finishes or fails.
    Dialog(onDismissRequest = { if (!downloading) onDismiss() }) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(bgCard)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Доступно обновление", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Adds the build-time suffix only when builtAt is non-null, otherwise nothing.
            val built = remote.builtAt?.let { " — собрана $it" } ?: ""
            Text(
                "Новая версия: ${remote.versionName ?: "?"} (build ${remote.versionCode})$built\n" +
                        "Установлена: ${UpdateChecker.localVersionName(ctx)} (build ${UpdateChecker.localVersionCode(ctx)})",
                color = textHint, fontSize = 13.sp
            )
            if (dlMessage != null) {
                Text(dlMessage!!, color = accent, fontSize = 13.sp)
            }
            if (downloading) {
                Text("Загрузка APK… $dlProgress", color = textPrimary, fontSize = 14.sp)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TvButton("Установить", onClick = {
                        if (downloading) return@TvButton
                        if (!UpdateChecker.canInstall(ctx)) {
                            // The message depends on whether the settings screen could be opened.
                            // Either way the download does not start, and the user must press the
                            // button again.
                            dlMessage = if (UpdateChecker.openInstallPermissionSettings(ctx))
                                "Разрешите «Установка из неизвестных источников» в настройках и повторите."
                            else
                                "Нет разрешения на установку APK, а экран настройки недоступен на этом ROM."
                            return@TvButton
                        }
                        downloading = true; dlMessage = null
                        scope.launch {
                            try {
                                // Integer arithmetic: done=5,242,880 with total=10,485,760 gives
                                // "50% (5 МБ)". When total is 0 or negative, only kilobytes are
                                // shown, so done=3,072 gives "3 КБ".
                                val apk = UpdateChecker.downloadApk(ctx) { done, total ->
                                    dlProgress = if (total > 0) "${done * 100 / total}% (${done / 1024 / 1024} МБ)"
                                                 else "${done / 1024} КБ"
                                }
                                UpdateChecker.installApk(ctx, apk)
                                // Runs only after installApk returns without throwing. Any
                                // exception skips it and lands in the catch below.
                                onDismiss()
                            } catch (e: Exception) {
                                // Resetting downloading brings the buttons back, so the user can
                                // retry after reading the error.
                                dlMessage = "Ошибка: ${e.message}"
                                downloading = false
                            }
                        }
                    })
                    TvButton("Позже", onClick = onDismiss)
                    // The skipped versionCode is stored in Prefs before the caller's onSkipVersion
                    // is invoked.
                    TvButton("Не напоминать", onClick = {
                        Prefs.updateSkipCode = remote.versionCode
                        onSkipVersion()
                    })
                }
            }
        }
    }
}
