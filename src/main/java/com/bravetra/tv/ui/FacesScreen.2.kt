/*
 * Shows a confirmation dialog for deleting a face group, sends the delete request on a coroutine
 * tied to the dialog's composition, and reports the outcome through callbacks. A busy flag shared
 * by the delete button, the dismiss handler and the button label allows only one request at a
 * time, and an inline error line appears when the request throws.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.bravetra.tv.data.FaceGroupItem
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.launch

/**
 * Минимальный диалог удаления группы (только пустая группа).
 */
@Composable
private fun DeleteGroupDialog(
    group: FaceGroupItem,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit,
) {
    // Set before the request starts and cleared only on failure; on success the dialog depends on
    // the caller's onDeleted to close it.
    var busy by remember { mutableStateOf(false) }
    // Null hides the error line; after a failed attempt it holds the exception text.
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Tapping outside or pressing back does nothing while a request is running.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(bgCard)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "Удалить группу «${group.name ?: "Группа ${group.groupId}"}»?",
                color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                "В группе 0 лиц — она будет удалена без возможности отмены.",
                color = textHint, fontSize = 13.sp,
            )
            message?.let { Text(it, color = accent, fontSize = 13.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TvButton(
                    if (busy) "Удаление…" else "Удалить",
                    onClick = {
                        if (busy) return@TvButton
                        busy = true
                        scope.launch {
                            try {
                                // onDeleted runs only if this call returns without throwing.
                                ApiClient.deleteGroup(group.groupId)
                                onDeleted()
                            } catch (e: Exception) {
                                // When e.message is null, the line shows the text "null".
                                message = "Ошибка: ${e.message}"
                                busy = false
                            }
                        }
                    },
                )
                TvButton("Отмена", onClick = onDismiss)
            }
        }
    }
}
