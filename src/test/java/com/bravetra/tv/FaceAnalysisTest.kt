/*
 * Face analysis against the stub server: the faces of one photo with their groups, moving,
 * deleting and excluding, the similar-faces list in each gallery layout with its threshold,
 * opening a card in the viewer, assign-all, and the load-more rule.
 */
package com.bravetra.tv

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bravetra.tv.data.Photo
import com.bravetra.tv.data.SimilarFaces
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.ui.FaceAnalysisDialog
import com.bravetra.tv.ui.PhotoActionsMenu
import com.bravetra.tv.ui.maybeLoadMore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tests share one server state, so each test that changes a face picks its own photo:
 * deleting, excluding and assign-all use folder 1, while moving uses forest.jpg in folder 0.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp")
class FaceAnalysisTest {
    /**
     * The compose rule lets setContent be called only once per test, so a test that needs several
     * screens swaps them through state inside one content block.
     */
    @get:Rule val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The companion keeps this value across the fresh instance JUnit creates for every test
     * method.
     */
    companion object {
        // Two imports of the same four pictures, analysed and clustered once per class.
        private var folders: List<String>? = null
    }

    @Before
    fun setUp() {
        TestServer.connect(app)
        // The null check runs the two imports, face detection and clustering only before the first
        // test of the class in this process, and every later test reuses them.
        if (folders == null) runBlocking {
            // List(2) runs importPhotos twice and keeps each import's path, so photo(0, ...) and
            // photo(1, ...) reach different copies of the same pictures.
            folders = List(2) { TestServer.importPhotos().path }
            // Clustering waits until the detection task has finished, so the faces it groups
            // exist. The !! throws if the server returns no task id.
            TestServer.awaitTask(ApiClient.processExistingFaces().taskId!!)
            ApiClient.clusterFaces()
        }
    }

    /**
     * Lists up to 50 photos of the folder and picks the file by name. first throws
     * NoSuchElementException when the file is missing.
     */
    private fun photo(folder: Int, name: String): Photo = runBlocking {
        ApiClient.listPhotos(folder = folders!![folder], perPage = 50).items.first { it.filename == name }
    }

    /**
     * Takes only the first face of the photo and throws when none is left, so it is called only on
     * photos that still hold faces.
     */
    private fun faceOf(p: Photo) = runBlocking { ApiClient.facesOfPhoto(p.id).items.first() }

    private fun show(p: Photo) = rule.setContent { FaceAnalysisDialog(p) {} }

    /**
     * Polls the semantics tree for up to 10 s until some node shows the text, or contains it when
     * substring is true. It throws once the time runs out.
     */
    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reads the count straight from the server (threshold as given, limit 60), so UI expectations
     * follow whatever the clustering produced.
     */
    private fun similarCount(fid: Int, threshold: Double): Int =
        runBlocking { ApiClient.similarFaces(fid, threshold, 60).items.size }

    @Test
    fun showsFacesOfPhotoWithTheirGroup() {
        val p = photo(0, "sunset.jpg")
        show(p)
        // The expected line is "■ " plus the group the server reports for the first face, so the
        // check holds for whichever group clustering chose.
        waitText("■ " + faceOf(p).groupName)
    }

    // On a narrow screen the button rows wrap inside the actions dialog instead of squeezing their
    // last buttons at its right edge. Robolectric's legacy text metrics give a glyph one pixel, so
    // the screen is narrower here than the 320 dp where this shows on a device.
    @Test
    @Config(qualifiers = "w140dp-h560dp")
    fun buttonRowsWrapWithinTheActionsDialogOnANarrowScreen() {
        rule.setContent { PhotoActionsMenu(photo(0, "sea.jpg"), {}, { _, _, _ -> }) }
        rule.onNodeWithText("👥  Анализ лиц").performClick()
        waitText("Удалить")
        // The last root is taken as the face analysis dialog, the window opened last, above the
        // actions menu.
        val dialog = rule.onAllNodes(isRoot()).fetchSemanticsNodes().last().boundsInRoot
        for (label in listOf("Удалить", "Назад")) {
            val button = rule.onNodeWithText(label)
            val at = button.fetchSemanticsNode().positionInRoot.x
            // The button's left and right edges must both lie inside the dialog's bounds.
            assertTrue(label, at >= dialog.left && at + button.fetchSemanticsNode().size.width <= dialog.right)
            val layout = mutableListOf<TextLayoutResult>()
            button.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            // A laid-out width at least as large as the max intrinsic width means the label fits
            // on one line unsqueezed. A label that needs 40 px but is laid out in 30 px fails.
            assertTrue(label, layout.single().let { it.size.width >= it.multiParagraph.intrinsics.maxIntrinsicWidth })
        }
    }

    @Test
    fun movesFaceToChosenGroupAndOpensItsSimilarFaces() {
        val p = photo(0, "forest.jpg")
        // nanoTime makes the group name unique per run, because the server refuses a name that
        // already exists.
        val target = "Move ${System.nanoTime()}"
        runBlocking { ApiClient.createGroup(target) }
        show(p)
        waitText("В группу")
        rule.onNodeWithText("В группу").performClick()
        waitText(target)
        rule.onNodeWithText(target).performScrollTo().performClick()
        // After the move the dialog goes on to the similar faces, with a heading that holds the
        // target group's name.
        waitText("Похожие лица — $target", substring = true)
        assertEquals(target, faceOf(p).groupName)
    }

    @Test
    fun deletesFaceAndReloads() {
        val p = photo(1, "sunset.jpg")
        show(p)
        waitText("Удалить")
        rule.onNodeWithText("Удалить").performClick()
        // The empty message appears after the reload. The server check below confirms that the
        // deleted face was the photo's only one.
        waitText("Лиц не найдено")
        assertTrue(runBlocking { ApiClient.facesOfPhoto(p.id).items.isEmpty() })
    }

    @Test
    fun excludesPhotoAndReports() {
        val p = photo(1, "forest.jpg")
        show(p)
        waitText("Исключить фото из анализа")
        rule.onNodeWithText("Исключить фото из анализа").performClick()
        waitText("Фото исключено из анализа")
        waitText("Лиц не найдено")
    }

    @Test
    fun similarFacesInEachLayoutFollowTheThresholdAndOpenTheViewer() {
        val p = photo(0, "sky.jpg")
        val fid = faceOf(p).faceId!!
        // The state starts empty, so nothing is composed until the loop sets the first layout.
        var layout by mutableStateOf("")
        // key(layout) throws the dialog away and builds a new one whenever the layout changes.
        // This gives each layout a fresh dialog inside the single setContent the rule allows.
        rule.setContent { key(layout) { if (layout.isNotEmpty()) FaceAnalysisDialog(p) {} } }
        for (l in listOf("grid", "masonry", "rows")) {
            // The pref is written before the state changes, so the rebuilt dialog reads the new
            // layout.
            Prefs.galleryLayout = l
            layout = l
            rule.waitForIdle()
            waitText("Похожие")
            rule.onAllNodesWithText("Похожие")[0].performClick()
            // The first count the dialog shows must match the server's count at 0.5, the threshold
            // the dialog starts with.
            waitText(": ${similarCount(fid, 0.5)} фото", substring = true)
            // Threshold 0 takes in every other face, the other colours too.
            rule.onNodeWithText("Порог").performClick()
            // Once the threshold editor is open, it is expected to be the only node that accepts
            // text.
            rule.onNode(hasSetTextAction()).performTextReplacement("0")
            rule.onNodeWithText("Применить").performClick()
            val all = similarCount(fid, 0.0)
            // Threshold 0 must return strictly more faces than 0.5, or the count check below could
            // not tell the two thresholds apart.
            assertTrue(all > similarCount(fid, 0.5))
            waitText(": $all фото", substring = true)
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Исключить").fetchSemanticsNodes().isNotEmpty() }
        }
        rule.onAllNodesWithContentDescription("sky.jpg")[0].performClick()
        // Robolectric records started activities, and nextStartedActivity hands back and removes
        // the oldest recorded intent.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, started.component?.className)
    }

    @Test
    fun assignAllMovesEverySimilarFaceAndReportsTheCount() {
        val p = photo(1, "sky.jpg")
        val fid = faceOf(p).faceId!!
        val target = "All ${System.nanoTime()}"
        runBlocking { ApiClient.createGroup(target) }
        // The expected count is one for the photo's own face plus every face in every similar
        // item. For example, items with 1, 2 and 1 faces give 5.
        val expected = 1 + runBlocking { ApiClient.similarFaces(fid).items.sumOf { it.faces!!.size } }
        show(p)
        waitText("Похожие")
        rule.onNodeWithText("Похожие").performClick()
        waitText("Привязать все")
        rule.onNodeWithText("Привязать все").performClick()
        waitText(target)
        rule.onNodeWithText(target).performScrollTo().performClick()
        waitText("Привязано лиц: $expected")
        assertEquals(target, faceOf(p).groupName)
        // Each similar item's first face must now sit in the target group.
        runBlocking { ApiClient.similarFaces(fid).items.forEach { assertEquals(target, it.faces!!.first().groupName) } }
    }

    // More is asked for only when the last answer filled the limit, nothing is loading, and the
    // end is near.
    @Test
    fun loadMoreRaisesTheLimitOnlyWhenTheAnswerWasFull() {
        val fid = faceOf(photo(0, "sea.jpg")).faceId!!
        // Builds fresh states from the first 2 faces at threshold 0 and runs maybeLoadMore with
        // this runBlocking scope. Any coroutine it launches there has finished before the limit
        // and list are read back.
        fun check(limit: Int, busy: Boolean, lastIndex: Int): Pair<Int, SimilarFaces?> {
            val similar = mutableStateOf<SimilarFaces?>(runBlocking { ApiClient.similarFaces(fid, 0.0, 2) })
            val simLimit = mutableStateOf(limit)
            runBlocking {
                maybeLoadMore(similar, mutableStateOf(busy), simLimit, this, mutableStateOf(fid),
                    mutableStateOf(0.0), mutableStateOf(null), lastIndex)
            }
            return simLimit.value to similar.value
        }
        // Limit 2 with a full answer of 2 items, nothing loading and index 1 (the last item)
        // raises the limit and loads more than 2 faces.
        val (raised, more) = check(2, false, 1)
        assertTrue(raised > 2)
        assertTrue(more!!.items.size > 2)
        // The same full answer while busy leaves the limit at 2.
        assertEquals(2, check(2, true, 1).first)
        // Limit 500 with only 2 items is not a full answer, so the limit stays 500.
        assertEquals(500, check(500, false, 1).first)
    }
}
