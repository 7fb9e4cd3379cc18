/*
 * Shows a dialog for entering a group name and starting its creation. The name, busy flag and
 * message live in remembered state and are read and written only through helper functions. The
 * keyboard action and the create button both call createGroup with the same scope, state and
 * onCreated callback. A launch effect repeatedly moves focus onto the name field.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

@Composable
private fun CreateGroupDialog(onDismiss: () -> Unit, onCreated: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // This scope is handed to createGroup; Compose cancels it when the dialog leaves the
    // composition.
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val nameFocus = remember { FocusRequester() }
    // Keep requesting focus for the name field while the dialog window is being attached.
    LaunchedEffect(Unit) {
        // Eight tries, 120 ms apart, cover roughly 960 ms after the dialog first composes.
        repeat(8) {
            delay(120)
            view.requestFocusFromTouch()
            // requestFocus throws if the requester is not yet attached to the field, so failures
            // are ignored and later tries can still succeed.
            try {
                nameFocus.requestFocus()
            } catch (_: Exception) {
            }
        }
    }
    // Back or outside taps reach onDismiss only when isBusy reports false.
    Dialog(onDismissRequest = { if (!isBusy(busy)) onDismiss() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(bgCard)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Новая группа", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The message line appears only while readMessage returns a non-null value.
            readMessage(message)?.let { Text(it, color = accent, fontSize = 13.sp) }
            TvTextField(
                value = readName(name),
                onValueChange = { setName(name, it) },
                label = "Название группы",
                modifier = Modifier.fillMaxWidth(),
                focusRequester = nameFocus,
                onImeAction = { createGroup(scope, name, busy, onCreated, message) }
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The label switches to the in-progress text whenever isBusy is true.
                TvButton(if (isBusy(busy)) "Создание…" else "Создать") {
                    createGroup(scope, name, busy, onCreated, message)
                }
                TvButton("Отмена") { onDismiss() }
            }
        }
    }
}
