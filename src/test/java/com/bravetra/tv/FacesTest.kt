/*
 * Faces tab against the stub server: face groups paged into tiles with their top photo and face
 * count, the name filter, the layout pref, FacesState after leaving the tab, creating and deleting a
 * group (and the server's error for a duplicate name), and a group's photos opening the viewer with
 * a page loader.
 */
package com.bravetra.tv

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.ui.FacesScreen
import com.bravetra.tv.ui.FacesState
import com.bravetra.tv.ui.GroupPhotosScreen
import com.bravetra.tv.ui.PhotoList
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

// No size qualifier: with one, a Compose Dialog holding a text field never gets idle under
// Robolectric (robolectric/robolectric#8460).
@RunWith(AndroidJUnit4::class)
class FacesTest {
    @get:Rule val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // The connection is made before every test, ahead of any ApiClient call.
        TestServer.connect(app)
        // Masonry is set as the default layout here. tileShapeFollowsLayoutPref overwrites it.
        Prefs.galleryLayout = "masonry"
        runBlocking {
            // Import, detection and clustering run only when no group has any faces (a null
            // faceCount counts as 0). A server already holding clustered faces is used as it is.
            if (ApiClient.faceGroups().items.none { (it.faceCount ?: 0) > 0 }) {
                TestServer.importPhotos()
                TestServer.awaitTask(ApiClient.processExistingFaces().taskId!!)
                ApiClient.clusterFaces()
            }
        }
    }

    /** Runs [body] with enough extra empty groups for a second page of 60; deletes them after. */
    private fun withExtraGroups(body: (names: List<String>) -> Unit) {
        // The modulo keeps names short while runs still differ.
        val stamp = System.nanoTime() % 1_000_000
        val made = runBlocking {
            // Enough groups are made to bring the total to 62, but never fewer than 8, because the
            // filter test uses names[7]. With 20 groups already present, 42 are made. With 58
            // present, 8 are made.
            List(maxOf(8, 62 - ApiClient.faceGroups().items.size)) { i ->
                val name = "Paging $stamp-%02d".format(i)
                // The server's JSON answer is read for group_id, which the cleanup needs for
                // deleting.
                ApiClient.createGroup(name).get("group_id").asInt to name
            }
        }
        try {
            body(made.map { it.second })
        } finally {
            // The groups are deleted in finally, so they are removed even when the body fails.
            runBlocking { made.forEach { ApiClient.deleteGroup(it.first) } }
        }
    }

    private fun showFaces(fs: FacesState) = rule.setContent { FacesScreen(fs) { _, _ -> } }

    /**
     * Excludes the search field, which may hold the same text as the tile.
     */
    private fun tile(name: String) = rule.onNode(hasText(name) and hasClickAction() and !hasSetTextAction())

    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The TvTextField takes text only after a tap; [inDialog] picks the dialog's field or the search field. */
    private fun type(inDialog: Boolean, text: String) {
        // Tells the dialog's editable field from the search field by whether a dialog is among its
        // ancestors.
        val field = SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText) and
            (if (inDialog) hasAnyAncestor(isDialog()) else !hasAnyAncestor(isDialog()))
        // The tap activates the field, and only then does it take the replacement text.
        rule.onNode(field).performTouchInput { click() }
        rule.onNode(field and hasSetTextAction()).performTextReplacement(text)
    }

    @Test
    fun pagesGroupsAsTilesAndFiltersByName() = withExtraGroups { names ->
        val fs = FacesState()
        showFaces(fs)
        // The first page holds 60 groups.
        rule.waitUntil(10_000) { fs.groups.size == 60 }
        // Holds because withExtraGroups brought the server to at least 62 groups.
        assertTrue(fs.total > 60)
        // The top group's tile: its top photo, its name and its face count.
        val top = fs.groups.first()
        // A single node must carry the top photo's description (the group name), the name as text
        // and the "N лиц" count.
        rule.onNode(hasContentDescription(top.name!!) and hasText(top.name!!) and hasText("${top.faceCount} лиц"))
            .assertExists()
        // Near the end of the grid the next page comes in.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(59)
        // Waits until the loaded groups reach the server's total.
        rule.waitUntil(10_000) { fs.groups.size == fs.total }
        // The filter keeps only the matching tile.
        type(false, names[7].uppercase())
        rule.waitUntil(5_000) {
            // Counts nodes holding "Paging" other than the field itself, and waits until exactly
            // one tile is left.
            rule.onAllNodes(hasText("Paging", substring = true) and !hasSetTextAction()).fetchSemanticsNodes().size == 1
        }
        tile(names[7]).assertExists()
    }

    @Test
    fun withoutAServerTotalAFullPageStillLoadsTheNext() {
        // A server that sends no total: a full page of 60 groups, then 5, then none.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/faces") { ex ->
            val page = Regex("(?:^|&)page=(\\d+)").find(ex.requestURI.query.orEmpty())?.groupValues?.get(1)?.toInt()
            val ids = when (page) { 1 -> 1..60; 2 -> 61..65; else -> IntRange.EMPTY }
            // The body has items only and no total field.
            val body = ids.joinToString(",", "{\"items\":[", "]}") { "{\"group_id\":$it,\"name\":\"G$it\"}" }.toByteArray()
            // The body length is sent up front, so the response has a fixed length.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The client is pointed at the local server for the rest of this test.
            ApiClient.baseUrl = "http://127.0.0.1:${server.address.port}"
            val fs = FacesState()
            showFaces(fs)
            rule.waitUntil(10_000) { fs.groups.size == 60 }
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(59)
            // 65 groups mean the next page was requested after the full first page, even though
            // the server sent no total.
            rule.waitUntil(10_000) { fs.groups.size == 65 }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun rowsListAsksForMoreAfterItsColumnCountChanges() {
        // One column in a portrait box, ten in a landscape one; the item count stays 40.
        Prefs.galleryLayout = "rows"
        Prefs.galleryColsPortrait = 1
        Prefs.galleryColsLandscape = 10
        var wide by mutableStateOf(false)
        var asked = 0
        rule.setContent {
            // The box is 200×400 dp at first and 300×200 dp once wide is true.
            Box(Modifier.size(if (wide) 300.dp else 200.dp, if (wide) 200.dp else 400.dp)) {
                // 40 items, each its own key, with a counter on onReachEnd.
                PhotoList((1..40).toList(), { it }, onReachEnd = { asked++ }) { _, m -> Box(m) }
            }
        }
        rule.waitForIdle()
        // With one column, the 40 rows start out without reaching the end.
        assertEquals(0, asked)
        // runOnIdle applies the change on the UI thread once Compose is idle.
        rule.runOnIdle { wide = true }
        rule.waitForIdle()
        // With ten columns the 40 items make four rows, and the list must ask for more even though
        // its item count stayed the same.
        assertTrue(asked > 0)
    }

    @Test
    fun tileShapeFollowsLayoutPref() {
        val g = runBlocking {
            // A group whose top photo is not square makes the grid shape and the masonry shape
            // different.
            ApiClient.faceGroups().items.first { it.topPhotoId != null && it.topPhotoWidth != it.topPhotoHeight }
        }
        var layout by mutableStateOf("grid")
        Prefs.galleryLayout = layout
        // key(layout) rebuilds the screen with a fresh FacesState when the layout changes.
        rule.setContent { key(layout) { FacesScreen(FacesState()) { _, _ -> } } }
        fun ratio(): Float {
            rule.waitUntil(10_000) {
                rule.onAllNodesWithContentDescription(g.name!!).fetchSemanticsNodes().isNotEmpty()
            }
            rule.waitForIdle()
            // The ratio is width over height of the first node described by the group name.
            val b = rule.onAllNodesWithContentDescription(g.name!!)[0].fetchSemanticsNode().boundsInRoot
            return b.width / b.height
        }
        // Grid tiles are square, within 0.02.
        assertEquals(1f, ratio(), 0.02f)
        Prefs.galleryLayout = "masonry"
        layout = "masonry"
        // Masonry follows the top photo's own proportions. A 320×240 photo gives 1.333.
        assertEquals(g.topPhotoWidth!!.toFloat() / g.topPhotoHeight!!, ratio(), 0.02f)
    }

    @Test
    fun stateKeepsFocusAndScrollAfterLeaving() = withExtraGroups {
        val fs = FacesState()
        var shown by mutableStateOf(true)
        // The tile callback hides the screen, which stands in for navigating away.
        rule.setContent { if (shown) FacesScreen(fs) { _, _ -> shown = false } }
        rule.waitUntil(10_000) { fs.groups.size >= 60 }
        // Scrolling to index 40 makes the remembered scroll index nonzero.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(40)
        rule.waitForIdle()
        val g = fs.groups[40]
        tile(g.name!!).performClick()
        rule.waitUntil(5_000) { !shown }
        // FacesState must keep the scroll index and the clicked group after the screen has left.
        val index = fs.scrollIndex
        assertTrue(index > 0)
        assertEquals(g.groupId, fs.focusGroupId)
        shown = true
        // assertIsFocused throws until focus arrives, so runCatching turns it into a condition to
        // poll.
        rule.waitUntil(10_000) { runCatching { tile(g.name!!).assertIsFocused() }.isSuccess }
        assertEquals(index, fs.scrollIndex)
    }

    @Test
    fun createsAndDeletesGroup() {
        val name = "Created ${System.nanoTime()}"
        val fs = FacesState()
        showFaces(fs)
        rule.waitUntil(10_000) { fs.groups.isNotEmpty() }
        rule.onNodeWithText("+").performClick()
        type(true, name)
        rule.onNodeWithText("Создать").performClick()
        // Waits for the new group to appear in the state.
        rule.waitUntil(10_000) { fs.groups.any { it.name == name } }
        assertTrue(rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty())
        // Only this group left in view, then its delete button and the confirmation.
        type(false, name)
        // The search filter narrows the view to this group, so only one × button is left.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("×").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("×").performClick()
        waitText("Удалить группу «$name»?")
        rule.onNodeWithText("Удалить").performClick()
        rule.waitUntil(10_000) { fs.groups.none { it.name == name } }
        assertFalse(runBlocking { ApiClient.faceGroups().items.any { it.name == name } })
    }

    @Test
    fun duplicateGroupNameShowsServerError() {
        // Takes the name of a group that already holds faces, so creating it again must fail.
        val name = runBlocking { ApiClient.faceGroups().items.first { (it.faceCount ?: 0) > 0 }.name!! }
        showFaces(FacesState())
        rule.onNodeWithText("+").performClick()
        type(true, name)
        rule.onNodeWithText("Создать").performClick()
        // The server's own message is shown after "Ошибка: ".
        waitText("Ошибка: group '$name' already exists")
        // The server still has exactly one group with that name.
        assertEquals(1, runBlocking { ApiClient.faceGroups().items.count { it.name == name } })
    }

    @Test
    fun groupPhotosOpenViewerWithPageLoader() {
        val g = runBlocking { ApiClient.faceGroups().items.first { (it.faceCount ?: 0) > 0 } }
        val photos = runBlocking { ApiClient.groupPhotos(g.groupId).items }
        // Keeps the page loader handed to the viewer callback, so it can be called after the
        // click.
        var loader: (suspend (Int) -> List<Int>)? = null
        rule.setContent {
            val context = LocalContext.current
            GroupPhotosScreen(g.groupId, g.name!!) { ids, start, more ->
                loader = more
                ViewerActivity.open(context, ids, start, more)
            }
        }
        // The heading shows the group's photo count.
        waitText("${photos.size} фото")
        val first = photos.first()
        rule.waitUntil(10_000) {
            rule.onAllNodesWithContentDescription(first.filename!!).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onAllNodesWithContentDescription(first.filename!!)[0].performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, intent.component!!.className)
        val ids = intent.getIntArrayExtra("ids")!!.toList()
        // The viewer gets every photo id of the group, in the server's order.
        assertEquals(photos.map { it.id }, ids)
        // The start extra is the position of the clicked photo. The default of -1 would fail the
        // lookup.
        assertEquals(first.filename, photos[intent.getIntExtra("start", -1)].filename)
        // The loader hands the viewer the group's pages by number.
        assertEquals(ids.take(50), runBlocking { loader!!(1) })
        assertEquals(ids.drop(50).take(50), runBlocking { loader!!(2) })
    }
}
