/*
 * Service screen against the stub server: each maintenance button and its log line,
 * the folder import with its path rules, and the counters and task list with cancel.
 */
package com.bravetra.tv

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.ui.ServiceScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/**
 * Each test gets a fresh Prefs, an ApiClient pointed at the shared stub server and a logged-in
 * session from setUp, so tests rely only on the stub's data and not on each other's screen state.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * connect runs before setContent, so the server URL and login token are already set when
     * ServiceScreen is first composed.
     */
    @Before fun setUp() {
        TestServer.connect(app)
        rule.setContent { ServiceScreen() }
    }

    /**
     * A node matches only if one of its text entries matches the whole regex, not just part of it,
     * which is why patterns end in .* when the rest of the line varies; a node with no Text
     * property never matches.
     */
    private fun matching(re: Regex) = SemanticsMatcher("text ~ $re") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { re.matches(it.text) } == true
    }
    /** Waits for a text node matching [re] and returns its text. */
    private fun waitFor(re: Regex): String {
        // waitUntil throws a timeout exception after 10 s, which fails the test.
        rule.waitUntil(10_000) { rule.onAllNodes(matching(re)).fetchSemanticsNodes().isNotEmpty() }
        // Returns the first text entry of the first matching node; callers cut task ids out of
        // this string.
        return rule.onAllNodes(matching(re)).fetchSemanticsNodes()[0].config[SemanticsProperties.Text][0].text
    }
    /**
     * onNodeWithText needs exactly one node with this exact label; scrolling first reaches buttons
     * below the visible part of the screen.
     */
    private fun tap(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()
    /**
     * first throws if the stub's task list has no task with this id.
     */
    private fun taskName(id: String) = runBlocking { ApiClient.tasks().items.first { it.taskId == id }.name }

    @Test fun eachActionCallsItsEndpointAndLogsNameAndResult() {
        tap("POST /api/resort (пересортировка)")
        // The log line is the action name followed by the raw response body, with the numbers
        // matched loosely.
        waitFor(Regex("""Resort: \{"ok":true,"updated":\d+,"total":\d+}"""))
        tap("Статус моделей")
        waitFor(Regex("ML status: ML: enabled=true .*"))
        tap("Выгрузить модели (cleanup)")
        waitFor(Regex("""Cleanup: \{"ok":true,"unloaded":.*"""))
        tap("Перекластеризовать автогруппы")
        waitFor(Regex("""Cluster: \{"ok":true,"clustered":.*"""))
        tap("Полная кластеризация всех лиц")
        waitFor(Regex("""Full cluster: \{.*"reset_faces".*"""))
        // Task-starting buttons log the task id; the stub names each task after its endpoint.
        for ((label, name, taskName) in listOf(
            Triple("Векторизовать описания", "Embeddings", "Embeddings"),
            Triple("Описать необработанные", "Describe", "Describe"),
            Triple("Анализ лиц на существующих фото", "Faces", "Faces"),
            Triple("Извлечь GPS из EXIF (новые)", "GPS", "GPS"),
            Triple("Извлечь GPS (все фото)", "GPS all", "GPS (all)"),
        )) {
            tap(label)
            // The names are distinct and matched against the whole line, so a log line left by an
            // earlier button cannot satisfy this wait; for example "GPS all: task=3f" gives the id
            // "3f".
            val id = waitFor(Regex("$name: task=([0-9a-f]+)")).substringAfter("task=")
            assertEquals(taskName, taskName(id))
        }
    }

    @Test fun importTrimsPathTurnsBackslashesAndLogsTask() {
        tap("POST /api/upload/folder")
        waitFor(Regex("Import: ОШИБКА Укажите путь к папке"))

        val dir = Files.createTempDirectory("svc-import").toFile()
        val mk = ProcessBuilder("/usr/bin/python3", "src/test/resources/make_photos.py", dir.path).inheritIO().start()
        assertEquals(0, mk.waitFor())
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).performScrollTo()
            .performTouchInput { click() }   // the field takes text only after a tap
        // Two leading spaces, one trailing space and backslashes: for example /tmp/svc-import1
        // becomes "  \tmp\svc-import1 ", and the task name checked below shows the screen turns it
        // back into /tmp/svc-import1.
        rule.onNode(hasSetTextAction()).performTextReplacement("  " + dir.path.replace('/', '\\') + " ")
        tap("POST /api/upload/folder")
        // From "Import: task=3f, файлов=5", substringAfter gives "3f, файлов=5" and
        // substringBefore gives "3f"; the 5 is the file count reported for the generated folder.
        val id = waitFor(Regex("Import: task=[0-9a-f]+, файлов=5")).substringAfter("task=").substringBefore(",")
        assertEquals("Import ${dir.path}", taskName(id))
        // The test ends only after the stub has finished this import.
        runBlocking { TestServer.awaitTask(id) }
    }

    @Test fun countersAndTasksShowAndCancelRunningTask() {
        waitFor(Regex("ML: enabled=true .*"))
        waitFor(Regex("""Описаний без ML: \d+ \(фото \d+, видео \d+\)"""))
        waitFor(Regex("""Фото без анализа лиц: \d+"""))
        // The GPS line is kept so the last wait can see it replaced once new photos change the
        // counts.
        val gps = waitFor(Regex("""GPS: \d+ из \d+ \(без \d+\)"""))

        // A folder whose first "photo" is a FIFO: the stub's import blocks on it and stays RUNNING.
        val dir = Files.createTempDirectory("svc-fifo").toFile()
        val fifo = File(dir, "a.jpg")
        assertEquals(0, ProcessBuilder("mkfifo", fifo.path).start().waitFor())
        File(dir, "b.jpg").writeText("x")
        // The task is started directly, not through the screen, so it already exists when the
        // counters and task list are refreshed; !! fails if the stub returns no task id.
        val id = runBlocking { ApiClient.uploadFromFolder(dir.path).taskId!! }
        try {
            tap("Обновить счётчики")
            // The path is escaped because it may contain regex characters such as dots; two spaces
            // separate the task name from its status.
            waitFor(Regex("Import ${Regex.escape(dir.path)}  \\[RUNNING]"))
            // Taps the first cancel button in the task list.
            rule.onAllNodesWithText("✕")[0].performScrollTo().performClick()
            waitFor(Regex("Cancel: OkAck\\(ok=true.*"))
        } finally {
            // This runs even when a wait fails; otherwise the shared stub's reader would stay
            // blocked for later tests. Opening and closing the FIFO for writing gives the reader
            // end-of-file.
            fifo.writeBytes(ByteArray(0))   // unblocks the stub's reader
        }
        assertEquals("CANCELLED", runBlocking { TestServer.awaitTask(id) })

        TestServer.importPhotos()
        tap("Обновить счётчики")
        waitFor(Regex("Import ${Regex.escape(dir.path)}  \\[CANCELLED]"))
        // This holds only once the counters are re-read after importPhotos has changed the GPS
        // numbers.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(gps)).fetchSemanticsNodes().isEmpty() }
    }
}
