/*
 * Shows a dialog of actions for one photo. A remembered string `mode` swaps the body between the
 * action list, a metadata editor, an info view and face analysis. Every body shares the title and
 * the `msg` status line. Download goes through the system DownloadManager. "Same day" and
 * "similar" call the caller's callbacks when these are given. Otherwise they query ApiClient
 * themselves and open the viewer through `onOpenViewer`, passing the photo ids, a start index and
 * a suspend function that reloads the ids.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.bravetra.tv.data.Photo
import com.bravetra.tv.net.ApiClient
import kotlinx.coroutines.launch

@Composable
fun PhotoActionsMenu(
    photo: Photo,
    onDismiss: () -> Unit,
    onOpenViewer: (List<Int>, Int, suspend (Int) -> List<Int>) -> Unit,
    onThisDay: ((String) -> Unit)? = null,
    onShowSimilar: ((Int) -> Unit)? = null,
) {
    // Coroutines launched here are tied to the dialog's composition, so they are cancelled if the
    // dialog leaves the composition before they finish.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Any value other than the four handled in the `when` below renders only the title and status
    // line.
    var mode by remember { mutableStateOf("menu") } // menu/edit/info/faces
    val infoState = remember { mutableStateOf("") }
    var info by infoState
    // Stays null until an action reports something; once set it remains visible across mode
    // switches until it is overwritten.
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    // Edit fields (prefilled from photo)
    val albumState = remember { mutableStateOf(photo.albumName ?: "") }
    var album by albumState
    val tagsState = remember { mutableStateOf(photo.tags ?: "") }
    var tags by tagsState
    val descState = remember { mutableStateOf(photo.description ?: "") }
    var desc by descState

    // Back or outside taps go to `onDismiss`; several actions below also call `onDismiss`
    // themselves before handing off.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .blockOkBriefly()
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(bgCard)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                photo.filename ?: "Действия с фото",
                color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            msg?.let { Text(it, color = accent, fontSize = 13.sp) }

            when (mode) {
                "edit" -> Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    TvTextField(album, { album = it }, "Альбом")
                    TvTextField(tags, { tags = it }, "Теги (через запятую)")
                    TvTextField(desc, { desc = it }, "Описание")
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Uses the field values as they are at click time; the result arrives
                        // in `msg`, and the mode stays on edit.
                        TvButton("Сохранить", onClick = {
                            scope.launch { savePhotoEdits(photo, albumState, tagsState, descState, msgState) }
                        })
                        TvButton("Отмена", onClick = { mode = "menu" })
                    }
                }

                "info" -> Column(
                    modifier = Modifier
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Shows the loading text set by the menu button until `loadPhotoInfo` replaces
                    // it.
                    Text(info, color = textSecondary, fontSize = 13.sp)
                    TvButton("Назад", onClick = { mode = "menu" })
                }

                "faces" -> FaceAnalysisDialog(photo) { mode = "menu" }

                "menu" -> {
                    TvButton("⬇  Скачать", onClick = {
                        // Client-side download via Android's DownloadManager.
                        try {
                            // A failure anywhere in this block, including this cast or URI
                            // parsing, is caught and shown in `msg` instead of propagating.
                            val mgr = context.getSystemService(android.content.Context.DOWNLOAD_SERVICE)
                                as android.app.DownloadManager
                            val req = android.app.DownloadManager.Request(
                                android.net.Uri.parse(ApiClient.downloadUrl(photo.id))
                            )
                                .setTitle(photo.filename ?: "photo_${photo.id}")
                                .setNotificationVisibility(
                                    android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                                )
                            // `enqueue` only queues the request, so the message confirms that the
                            // download started; completion is reported by the system notification.
                            mgr.enqueue(req)
                            msg = "Загрузка начата"
                        } catch (e: Throwable) { msg = "Скачивание: ${e.message}" }
                    })
                    TvButton("ℹ  Подробное инфо", onClick = {
                        mode = "info"; info = "Загрузка..."
                        scope.launch { loadPhotoInfo(photo, infoState) }
                    })
                    // The first ten characters of `createdAt`, with dashes removed, form the day
                    // key; for example "YYYY-MM-DDThh:mm" becomes "YYYYMMDD". A null or blank
                    // result stops here with a message.
                    TvButton("📅  В тот день", onClick = {
                        val day = photo.createdAt?.take(10)?.replace("-", "")
                        if (day.isNullOrBlank()) { msg = "Нет даты у фото"; return@TvButton }
                        if (onThisDay != null) {
                            // When the caller supplies a handler, the dialog closes and only the
                            // day key is passed on; no search runs here.
                            onDismiss()
                            onThisDay(day)
                        } else scope.launch {
                            // Fallback path: the day's photos in the viewer, errors into `msg`.
                            startDaySlideshow(day, onDismiss, context, photo, onOpenViewer, msgState)
                        }
                    })
                    TvButton("👥  Анализ лиц", onClick = { mode = "faces" })
                    TvButton("🔍  Похожие", onClick = {
                        if (onShowSimilar != null) { onDismiss(); onShowSimilar(photo.id) }
                        else scope.launch { loadSimilarPhotos(photo, onDismiss, onOpenViewer, msgState) }
                    })
                    TvButton("✏  Редактировать", onClick = { mode = "edit" })
                    // Closing only dismisses; the edit and info state is discarded with the
                    // dialog.
                    TvButton("Закрыть", onClick = onDismiss)
                }

                else -> {}
            }
        }
    }
}
