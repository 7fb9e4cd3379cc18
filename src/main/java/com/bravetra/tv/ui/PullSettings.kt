/*
 * Runs SettingsSync.pullAndApply and reports the result through onInfo; false is shown as no newer
 * server copy.
 */
package com.bravetra.tv.ui

import com.bravetra.tv.net.SettingsSync

suspend fun restoreSettingsFromServer(onInfo: (String) -> Unit) {
    val ok = SettingsSync.pullAndApply()
    onInfo(
        if (ok) "Настройки восстановлены с сервера" else "На сервере нет более новой копии")
}
