/*
 * Renders a maintenance panel for the photo-album server with action buttons on one side and
 * status counters plus a background-task list on the other. ServiceScreen owns all state and hands
 * it, with its local functions refresh and act, to the stateless LeftBody and RightBody. refresh
 * reloads the counters and tasks, and act runs one server action at a time while writing its
 * outcome to a shared log line. The layout switches between one scrolling column and two
 * side-by-side columns depending on screen width.
 */
package com.bravetra.tv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravetra.tv.data.DescriptionsStatus
import com.bravetra.tv.data.GpsStats
import com.bravetra.tv.data.RecognitionStatus
import com.bravetra.tv.data.TaskItem
import com.bravetra.tv.net.ApiClient

import kotlinx.coroutines.launch

@Composable
fun ServiceScreen(padding: Dp = 0.dp) {
    val scope = rememberCoroutineScope()
    var log by remember { mutableStateOf<String?>(null) }
    var mlStatus by remember { mutableStateOf<String?>(null) }
    var descStatus by remember { mutableStateOf<String?>(null) }
    var faceStatus by remember { mutableStateOf<String?>(null) }
    var gpsStatus by remember { mutableStateOf<String?>(null) }
    var tasks by remember { mutableStateOf(listOf<TaskItem>()) }
    var folderPath by remember { mutableStateOf("") }
    // While true, act ignores new requests, so only one action runs at a time across both panels.
    var busy by remember { mutableStateOf(false) }

    fun refresh() {
        scope.launch {
            // All requests run one after another in a single coroutine. Each has its own try, so a
            // failing endpoint only replaces its own line with the error message and the later
            // requests still run.
            try { val j = ApiClient.mlStatus(); mlStatus = j.toString() } catch (e: Throwable) { mlStatus = e.message }
            try {
                val s: DescriptionsStatus = ApiClient.descriptionsStatus()
                descStatus = "Описаний без ML: ${s.photoCount} (фото ${s.by_type?.get("photo")}, видео ${s.by_type?.get("video")})"
            } catch (e: Throwable) { descStatus = e.message }
            try {
                val s: RecognitionStatus = ApiClient.recognitionStatus()
                faceStatus = "Фото без анализа лиц: ${s.photoCount}"
            } catch (e: Throwable) { faceStatus = e.message }
            try {
                val s: GpsStats = ApiClient.gpsStats()
                gpsStatus = "GPS: ${s.withGps} из ${s.total} (без ${s.withoutGps})"
            } catch (e: Throwable) { gpsStatus = e.message }
            // If the task list fails to load, the previous list stays on screen with no error
            // shown.
            try { tasks = ApiClient.tasks().items } catch (_: Throwable) {}
        }
    }

    // Wraps a suspend action in a name-prefixed log entry. The result or error replaces the
    // "выполняется..." text once the block finishes.
    fun act(name: String, block: suspend () -> String) {
        // A second press while an action is running is dropped, not queued.
        if (busy) return
        busy = true
        log = "$name: выполняется..."
        scope.launch {
            // Any Exception becomes an error line, including require failures inside the block.
            // For example, an empty import path logs "Import: ОШИБКА Укажите путь к папке".
            log = try { "$name: " + block() } catch (e: Exception) { "$name: ОШИБКА ${e.message}" }
            // Reset on both success and failure, because the try expression above handles both.
            busy = false
        }
    }

    // The Unit key loads the data once, on first composition, and not on every recomposition.
    LaunchedEffect(Unit) { refresh() }

    val config = LocalConfiguration.current
    // A 411dp-wide phone gets the single column. A 960dp screen gets a Row with a fixed 360dp
    // action column and the status column filling the rest.
    if (config.screenWidthDp < 600) {
        // Телефоны: колонка (скролл), панель задач под кнопками.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = padding)) {
            // act and refresh are local functions, passed down by reference and as a trailing
            // lambda, so both bodies change this screen's state.
            LeftBody(::act, log, folderPath, { folderPath = it }) { refresh() }
            Spacer(Modifier.height(16.dp))
            RightBody(mlStatus, descStatus, faceStatus, gpsStatus, tasks, ::act)
        }
    } else {
        Row(Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.width(360.dp).verticalScroll(rememberScrollState())
                    .padding(end = 20.dp).padding(start = padding)
            ) {
                LeftBody(::act, log, folderPath, { folderPath = it }) { refresh() }
            }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                RightBody(mlStatus, descStatus, faceStatus, gpsStatus, tasks, ::act)
            }
        }
    }
}

@Composable
private fun LeftBody(
    act: (String, suspend () -> String) -> Unit, log: String?,
    folderPath: String, setFolder: (String) -> Unit, onRefresh: () -> Unit
) {
    Text("Обслуживание", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 8.dp))

    Text("Справочники и порядок", color = accent, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
    TvButton("POST /api/resort (пересортировка)") { act("Resort") { resortOutput() } }

    Text("ML", color = accent, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
    TvButton("Статус моделей") { act("ML status") { mlStatusOutput() } }
    TvButton("Выгрузить модели (cleanup)") { act("Cleanup") { mlCleanupOutput() } }
    TvButton("Векторизовать описания") { act("Embeddings") { createEmbeddingsTask() } }
    TvButton("Описать необработанные") { act("Describe") { describeUnprocessedTask() } }

    Text("Лица", color = accent, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
    TvButton("Анализ лиц на существующих фото") { act("Faces") { processExistingFacesTask() } }
    TvButton("Перекластеризовать автогруппы") { act("Cluster") { clusterFacesOutput() } }
    TvButton("Полная кластеризация всех лиц") { act("Full cluster") { fullClusterFacesOutput() } }

    Text("GPS", color = accent, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
    TvButton("Извлечь GPS из EXIF (новые)") { act("GPS") { gpsExtractNewTask() } }
    TvButton("Извлечь GPS (все фото)") { act("GPS all") { gpsExtractAllTask() } }

    Text("Импорт из папки на сервере", color = accent, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
    TvTextField(folderPath, setFolder, "Путь (напр. D:/FotoArchiv/2026)", modifier = Modifier.fillMaxWidth(),
        keyboardType = KeyboardType.Text)
    TvButton("POST /api/upload/folder") {
        act("Import") {
            // Trims the path and turns backslashes into slashes, so " D:\Foto\2026 " is sent as
            // "D:/Foto/2026".
            val path = folderPath.trim().replace("\\", "/")
            require(path.isNotEmpty()) { "Укажите путь к папке" }
            uploadFolderTask(path)
        }
    }

    Spacer(Modifier.height(12.dp))
    // Refresh goes straight to refresh, not through act, so it works while an action is busy and
    // leaves the log untouched.
    TvButton("Обновить счётчики") { onRefresh() }
    log?.let { Text(it, color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
}

/**
 * Shows only the status lines that are non-null. Each one is null until refresh first sets it, or
 * stays null if an error had no message.
 */
@Composable
private fun RightBody(
    mlStatus: String?, descStatus: String?, faceStatus: String?, gpsStatus: String?,
    tasks: List<TaskItem>, act: (String, suspend () -> String) -> Unit
) {
    mlStatus?.let { StatusLine(it) }
    descStatus?.let { StatusLine(it) }
    faceStatus?.let { StatusLine(it) }
    gpsStatus?.let { StatusLine(it) }

    Spacer(Modifier.height(12.dp))
    Text("Фоновые задачи", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // Shows the "Нет задач" placeholder when the task list is empty, before the capped loop below
    // renders any rows.
    if (tasks.isEmpty()) StatusLine("Нет задач")
    // No more than the first 15 tasks are drawn, in the order the server returned them.
    tasks.take(15).forEach { task ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${task.name}  [${task.status}]", color = textPrimary, fontSize = 13.sp, maxLines = 1)
                task.message?.let { Text(it, color = textHint, fontSize = 11.sp, maxLines = 1) }
            }
            // A task with no progress value shows "0%".
            val pct = (task.progress ?: 0).toString() + "%"
            Text(pct, color = if (task.status == "RUNNING") accent else textHint, fontSize = 13.sp)
            // Cancel appears only for PENDING or RUNNING tasks. It goes through act, so it shares
            // the busy guard and log, and the task list updates only on the next refresh.
            if (task.status in setOf("PENDING", "RUNNING")) {
                TvButton("✕") { act("Cancel") { cancelTaskOutput(task) } }
            }
        }
    }
}
