/*
 * Uploads settings through SettingsSync.pushNow and writes a success or failure message into info.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.MutableState

import com.bravetra.tv.net.SettingsSync

suspend fun pushSettings(info: MutableState<String?>) {
    val ok = SettingsSync.pushNow()
    info.value =
        if (ok) "Настройки сохранены на сервер" else "Не удалось сохранить (нет входа?)"
}
