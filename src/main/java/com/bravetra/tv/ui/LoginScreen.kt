/*
 * Draws a centered TV login form with fields for the server address, login and password, plus a
 * sign-in button. Pressing the button points ApiClient and Prefs at the typed server, logs in
 * through ApiClient, pulls settings through SettingsSync and then calls onLoggedIn. The field
 * values, the error text and the busy flag are remembered Compose state, so they survive
 * recomposition while the screen stays in composition.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravetra.tv.Prefs
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.net.SettingsSync

import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    // The field starts with ApiClient.baseUrl as it is at first composition, so it shows the
    // server the client already points at.
    var server by remember { mutableStateOf(ApiClient.baseUrl) }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // Null hides the error line. A message stays above the button until the next press clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // True while a login coroutine runs. It makes the button ignore presses and shows the progress
    // line.
    var busy by remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val fr = remember { FocusRequester() }

    Box(
        modifier = Modifier.fillMaxSize().background(bgDark),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Фотоархив", color = textPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("Вход в архив", color = textHint, fontSize = 14.sp)
            Spacer(Modifier.height(20.dp))

            TvTextField(
                value = server, onValueChange = { server = it },
                placeholder = "Адрес сервера", modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            TvTextField(
                value = user, onValueChange = { user = it },
                placeholder = "Логин или email", focusRequester = fr,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            TvTextField(
                value = pass, onValueChange = { pass = it },
                placeholder = "Пароль", isPassword = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))

            error?.let { StatusLine(it, color = accent) }
            if (busy) StatusLine("Вход...")

            // A press while busy returns at once, so only one login request runs at a time.
            TvButton(
                label = "Войти",
                onClick = {
                    if (busy) return@TvButton
                    busy = true; error = null
                    scope.launch {
                        try {
                            // The address is stored before the login call, so a failed attempt
                            // still leaves the new server in ApiClient and Prefs.
                            ApiClient.baseUrl = server
                            Prefs.serverUrl = server
                            // Spaces around the login are trimmed, but the password is sent
                            // exactly as typed.
                            ApiClient.login(user.trim(), pass)
                            // ошибки синхронизации настроек не мешают входу
                            runCatching { SettingsSync.pullAndApply() }
                            // This runs only if login did not throw. An exception thrown by
                            // onLoggedIn itself is also caught below and shown as an error.
                            onLoggedIn()
                        } catch (e: Exception) {
                            // An exception with no message falls back to a generic network error
                            // text.
                            error = e.message ?: "Ошибка сети"
                        } finally {
                            // This runs after both success and failure, so the button works again.
                            busy = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            StatusLine("Сервер: GET /api/auth/login (JWT). Регистрация с ТВ не требуется.")
        }
    }
}
