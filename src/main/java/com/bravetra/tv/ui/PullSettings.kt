/*
 * Runs SettingsSync.pullAndApply and reports the result in info; false is shown as no newer server
 * copy.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState

import com.bravetra.tv.net.SettingsSync

suspend fun pullSettings(info: MutableState<String?>) {
    val ok = SettingsSync.pullAndApply()
    info.value =
        if (ok) "Настройки восстановлены с сервера" else "На сервере нет более новой копии"
}
