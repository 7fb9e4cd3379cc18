/*
 * Gallery (GalleryScreen) and the photo actions menu against the stub server: browsing in each
 * layout with paging, D-pad and focus return, filters and sort, text and semantic search with their
 * own history, opening the viewer, the menu's actions, and the map marker.
 */
package com.bravetra.tv

import android.app.DownloadManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.ui.GalleryScreen
import com.bravetra.tv.ui.GalleryState
import com.bravetra.tv.ui.NavMenu
import com.bravetra.tv.ui.PhotoActionsMenu
import com.bravetra.tv.ui.loadPhotoInfo
import com.bravetra.tv.ui.loadSimilarPhotos
import com.bravetra.tv.ui.savePhotoEdits
import com.bravetra.tv.ui.startDaySlideshow
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.math.abs

/**
 * The screen is a 960×540 dp landscape. The opt-in covers the key input API the D-pad tests use.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class GalleryTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /** File names of one import (make_photos.py), in import order. */
    private val names = listOf("clip.mp4", "forest.jpg", "sea.jpg", "sky.jpg", "sunset.jpg")

    @Before fun setUp() {
        TestServer.connect(app)
        // Coil's singleton would keep the previous test's application.
        coil.Coil.setImageLoader(coil.ImageLoader(app))
        // Five columns in both orientations make the first row always five tiles.
        Prefs.galleryColsLandscape = 5
        Prefs.galleryColsPortrait = 5
    }

    /**
     * Only clickable nodes described by one of the import's file names count as tiles, which
     * leaves out markers and buttons.
     */
    private val tile = SemanticsMatcher("photo tile") {
        it.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull() in names &&
            it.config.contains(SemanticsActions.OnClick)
    }
    /**
     * and evaluates the left matcher first and stops when it fails, so the unchecked description
     * read here only runs on tiles.
     */
    private fun named(name: String) = tile and SemanticsMatcher("$name") {
        it.config[SemanticsProperties.ContentDescription].first() == name
    }

    /** Tiles on screen as (file name, bounds), top to bottom, left to right. */
    private fun tiles(): List<Pair<String, Rect>> = rule.onAllNodes(tile).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.ContentDescription].first() to it.boundsInRoot }
        .sortedWith(compareBy({ it.second.top }, { it.second.left }))

    /**
     * A tile belongs to the first row when its top lies within 2 px of the first tile's top.
     */
    private fun firstRow() = tiles().let { t -> t.filter { abs(it.second.top - t.first().second.top) < 2 } }

    /**
     * Asks the lazy list where a key sits. The >= 0 checks rely on a key that is not loaded giving
     * a negative value.
     */
    private fun indexOfKey(key: Any): Int =
        rule.onNode(hasScrollToIndexAction()).fetchSemanticsNode().config[SemanticsProperties.IndexForKey](key)

    /**
     * Gives the description of the first focused node, or null when nothing is focused or the node
     * has no description.
     */
    private fun focusedTile(): String? = rule.onAllNodes(isFocused()).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()

    /**
     * Leaves out the editable field, so a chip is told apart from the search field holding the
     * same query.
     */
    private fun chip(q: String) = hasText(q) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.EditableText)

    /**
     * Waits for the gallery's load to end (a reload asked for meanwhile would be dropped) and for its
     * first-tile focus to pass.
     */
    private fun settle() {
        rule.waitForIdle()
        rule.waitUntil(10_000) {
            // Waits until no progress bar is shown, which marks the end of the load.
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
        }
        // Moving the test clock 2 s ahead makes the delayed first-tile focus happen now rather
        // than during the next steps.
        rule.mainClock.advanceTimeBy(2_000)
    }

    /** Taps the search field (which activates it), types [q] and submits it with the keyboard action. */
    private fun search(q: String) {
        // Settling first keeps the reload this search triggers from being dropped behind a running
        // load.
        settle()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).performClick()
        rule.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(q); performImeAction() }
    }

    private fun atLeast60Photos() {
        // Each import adds five files, so imports repeat until there are at least 60 photos, which
        // makes two pages of 50.
        while (runBlocking { ApiClient.listPhotos().total } < 60) TestServer.importPhotos()
    }

    /** Shows the first page in [layout] (five columns from Prefs), checks its first row, then scrolls to the end of page 1. */
    private fun browse(layout: String, checkRow: (List<Pair<String, Rect>>) -> Unit) {
        atLeast60Photos()
        Prefs.galleryLayout = layout
        val page1 = runBlocking { ApiClient.listPhotos(1, 50).items }
        val page2 = runBlocking { ApiClient.listPhotos(2, 50).items }
        rule.setContent { GalleryScreen(GalleryState(), onOpenViewer = { _, _, _ -> }) }
        // Waits until page 1's first photo sits at index 0, so the list holds the fresh first
        // page.
        rule.waitUntil(10_000) { tiles().isNotEmpty() && indexOfKey(page1[0].id) == 0 }
        val row = firstRow()
        assertEquals(5, row.size)
        checkRow(row)
        // Rows layout: 50 photos are 10 rows of 5, and photo 50 starts row 10.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(if (layout == "rows") 9 else 49)
        // Page 2 has arrived once its first id has an index.
        rule.waitUntil(10_000) { indexOfKey(page2[0].id) >= 0 }
    }

    @Test fun browseMasonryShowsTilesInTheirShapeAndLoadsTheNextPage() = browse("masonry") { row ->
        assertTrue(row.any { it.first != "clip.mp4" })
        row.forEach { (name, b) ->
            if (name == "sea.jpg" || name == "forest.jpg") assertTrue(name, b.height > b.width)
            if (name == "sky.jpg" || name == "sunset.jpg") assertTrue(name, b.width > b.height)
        }
    }

    @Test fun browseGridShowsSquareTilesAndLoadsTheNextPage() = browse("grid") { row ->
        row.forEach { (name, b) -> assertEquals(name, b.width, b.height, 1f) }
    }

    @Test fun browseRowsSharesTheRowWidthAndLoadsTheNextPage() = browse("rows") { row ->
        val root = rule.onNode(hasScrollToIndexAction()).fetchSemanticsNode().boundsInRoot
        row.forEach { (name, b) ->
            assertEquals(name, row[0].second.width, b.width, 1f)
            assertEquals(name, row[0].second.height, b.height, 1f)
        }
        // The row may not run past the list's right edge by more than 1 px.
        assertTrue(row.last().second.right <= root.right + 1)
    }

    @Test fun focusReturnsToTheOpenedTileAndDpadMovesOn() {
        val dir = TestServer.importPhotos()
        // focusIndex 3 is the fourth file in import order, which is sky.jpg.
        val gs = GalleryState().apply { album = dir.name; returning = true; focusIndex = 3 }
        rule.setContent { GalleryScreen(gs, onOpenViewer = { _, _, _ -> }) }
        rule.waitUntil(10_000) { focusedTile() == "sky.jpg" }
        // The first-tile focus after the load does not take it back later.
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        assertEquals("sky.jpg", focusedTile())
        // D-pad right from sky.jpg goes to sunset.jpg, the next tile, and left goes back.
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionRight) }
        rule.waitUntil(5_000) { focusedTile() == "sunset.jpg" }
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionLeft) }
        rule.waitUntil(5_000) { focusedTile() == "sky.jpg" }
        // After a sort change the first tile takes focus once, and the D-pad moves on from it.
        rule.runOnIdle { gs.sort = "new" }
        // Sorting by "new" puts clip.mp4 first, and it takes the focus.
        rule.waitUntil(10_000) { focusedTile() == "clip.mp4" }
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.DirectionRight) }
        rule.waitUntil(5_000) { focusedTile() == "forest.jpg" }
        // Two more seconds on the clock must not pull focus back to the first tile.
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        assertEquals("forest.jpg", focusedTile())
    }

    @Test fun focusReturnsToTheOpenedTileInTheRowsLayout() {
        // One photo a row, so the opened tile's row lies below the screen.
        Prefs.galleryLayout = "rows"
        // One column means index 3 lies in the fourth row, below the screen.
        Prefs.galleryColsLandscape = 1
        val dir = TestServer.importPhotos()
        val gs = GalleryState().apply { album = dir.name; returning = true; focusIndex = 3 }
        rule.setContent { GalleryScreen(gs, onOpenViewer = { _, _, _ -> }) }
        rule.waitUntil(10_000) { focusedTile() == "sky.jpg" }
    }

    @Test fun filterSortAndSimilarFromTheMenuReload() {
        val dir = TestServer.importPhotos()
        val sky = runBlocking { ApiClient.listPhotos(album = dir.name).items.first { it.filename == "sky.jpg" } }
        val gs = GalleryState().apply { album = dir.name }
        rule.setContent { GalleryScreen(gs, onOpenViewer = { _, _, _ -> }) }
        // Without a sort, the tiles appear in import order.
        rule.waitUntil(10_000) { tiles().map { it.first } == names }
        // The filter pill opens the filters menu (MainScreen reacts to the request).
        rule.onNode(hasText("☰", substring = true)).performClick()
        assertTrue(NavMenu.pending)
        // consume clears the menu request the pill raised.
        NavMenu.consume()
        rule.runOnIdle { gs.sort = "new" }
        // The order after sorting by "new".
        rule.waitUntil(10_000) { tiles().map { it.first } == listOf("clip.mp4", "forest.jpg", "sunset.jpg", "sea.jpg", "sky.jpg") }
        rule.runOnIdle { gs.typeFile = "video" }
        // The type filter "video" leaves only clip.mp4.
        rule.waitUntil(10_000) { tiles().map { it.first } == listOf("clip.mp4") }
        rule.runOnIdle { gs.typeFile = null }
        rule.waitUntil(10_000) { tiles().size == 5 }
        // A long press opens the photo actions menu.
        rule.onNode(named("sky.jpg")).performTouchInput { longClick() }
        rule.onNodeWithText("🔍  Похожие").performClick()
        // The photos similar to sky.jpg are the other three pictures, without sky itself or the
        // video.
        rule.waitUntil(10_000) { tiles().map { it.first }.toSet() == setOf("forest.jpg", "sea.jpg", "sunset.jpg") }
        assertEquals(sky.id, gs.similarTo)
    }

    @Test fun textAndSemanticSearchKeepTheirOwnHistoryChips() {
        val dir = TestServer.importPhotos()
        // A word only this import's sky photo holds, for the semantic search (it reads tags).
        val word = "zq" + (1..8).map { ('a'..'z').random() }.joinToString("")
        runBlocking {
            ApiClient.editPhoto(ApiClient.listPhotos(album = dir.name).items.first { it.filename == "sky.jpg" }.id, tags = word)
        }
        val gs = GalleryState()
        rule.setContent { GalleryScreen(gs, onOpenViewer = { _, _, _ -> }) }
        rule.waitUntil(10_000) { tiles().isNotEmpty() }
        search("sunset")
        rule.waitUntil(10_000) { tiles().isNotEmpty() && tiles().all { it.first == "sunset.jpg" } }
        rule.onNode(chip("sunset")).assertExists()
        search("forest")
        // The committed query is checked here, since forest results alone would not show which
        // search ran.
        rule.waitUntil(10_000) { gs.searchCommitted == "forest" }
        // Each search keeps a chip of its own.
        rule.onNode(chip("forest")).assertExists()
        rule.onNode(chip("sunset")).assertExists()

        // Switching to semantic search shows only the semantic history, so the text chips
        // disappear.
        rule.onNodeWithContentDescription("Семантический поиск").performClick()
        rule.onNode(chip("sunset")).assertDoesNotExist()
        search(word)
        // Only this import's sky.jpg carries the tag.
        rule.waitUntil(10_000) { tiles().map { it.first } == listOf("sky.jpg") }
        rule.onNode(chip(word)).assertExists()
        rule.onNode(chip("sunset")).assertDoesNotExist()

        rule.onNodeWithContentDescription("Обычный поиск").performClick()
        rule.onNode(chip(word)).assertDoesNotExist()
        // Settling lets the reload from the mode switch finish before the chip starts another.
        settle()
        rule.onNode(chip("sunset")).performClick()
        rule.waitUntil(10_000) { gs.searchCommitted == "sunset" && tiles().isNotEmpty() && tiles().all { it.first == "sunset.jpg" } }

        // «Same day» from the actions menu searches the gallery for the day key.
        rule.onAllNodes(named("sunset.jpg"))[0].performTouchInput { longClick() }
        rule.onNodeWithText("📅  В тот день").performClick()
        rule.waitUntil(10_000) { gs.searchCommitted == "20220821" }
    }

    @Test fun tileOpensTheViewerWithTheLoadedIdsAndAPageLoader() {
        atLeast60Photos()
        val page1 = runBlocking { ApiClient.listPhotos(1, 50).items.map { it.id } }
        val page2 = runBlocking { ApiClient.listPhotos(2, 50).items.map { it.id } }
        var opened: Triple<List<Int>, Int, suspend (Int) -> List<Int>>? = null
        val gs = GalleryState()
        rule.setContent { GalleryScreen(gs, onOpenViewer = { ids, i, more -> opened = Triple(ids, i, more) }) }
        rule.waitUntil(10_000) { tiles().isNotEmpty() && indexOfKey(page1[0]) == 0 }
        val third = firstRow()[2].second
        // The tile is found by its bounds, since names repeat across imports. The third tile of
        // the first row has index 2.
        rule.onNode(tile and SemanticsMatcher("at") { it.boundsInRoot == third }).performClick()
        rule.waitUntil(5_000) { opened != null }
        val (ids, start, more) = opened!!
        assertEquals(2, start)
        assertEquals(page1, ids.take(50))
        // The loader's page 2 equals the server's page 2.
        assertEquals(page2, runBlocking { more(2) })
        assertTrue(gs.returning)
        // After opening, the state remembers the tile for the focus return.
        assertEquals(2, gs.focusIndex)
    }

    @Test fun actionsMenuDownloadsShowsInfoOpensDayAndSimilarAndSavesEdits() {
        TestServer.importPhotos()
        // Two imports give sky.jpg a twin, which the similar check below expects.
        val dir = TestServer.importPhotos()
        val sky = runBlocking { ApiClient.listPhotos(album = dir.name).items.first { it.filename == "sky.jpg" } }
        var show by mutableStateOf(true)
        val opened = mutableListOf<Triple<List<Int>, Int, suspend (Int) -> List<Int>>>()
        rule.setContent { if (show) PhotoActionsMenu(sky, { show = false }, { ids, i, more -> opened += Triple(ids, i, more) }) }

        rule.onNodeWithText("⬇  Скачать").performClick()
        rule.onNodeWithText("Загрузка начата").assertExists()
        // Reads every URI queued in the download manager, stepping through the cursor until it
        // ends.
        val queued = app.getSystemService(DownloadManager::class.java)!!.query(DownloadManager.Query()).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) else null }.toList()
        }
        // Exactly one download was queued, with the photo's URL.
        assertEquals(listOf(ApiClient.downloadUrl(sky.id)), queued)

        rule.onNodeWithText("ℹ  Подробное инфо").performClick()
        // The lines come from loadPhotoInfo. Under the test clock its coroutine resumes off the main
        // thread, where its write can lose against the click's own, so it runs here directly.
        val info = mutableStateOf("")
        runBlocking { loadPhotoInfo(sky, info) }
        assertTrue(info.value, info.value.lines().containsAll(listOf("DateTimeOriginal: \"2021:05:03 10:15:00\"", "width: 320")))
        rule.onNodeWithText("Назад").performClick()

        // Without the gallery's handlers: the day's photos, then the similar ones, in the viewer.
        rule.onNodeWithText("📅  В тот день").performClick()
        rule.waitUntil(10_000) { opened.size == 1 }
        val (dayIds, dayStart, dayMore) = opened[0]
        // The viewer starts at sky's position in the day's list.
        assertEquals(dayIds.indexOf(sky.id), dayStart)
        // The first three photos carry that date.
        assertTrue(runBlocking { dayIds.take(3).all { ApiClient.getPhoto(it).createdAt!!.startsWith("2021-05-03") } })
        // Page 1 from the loader repeats the same list.
        assertEquals(dayIds, runBlocking { dayMore(1) })
        // A menu action cancelled with its caller leaves no error message.
        val cancelled = mutableStateOf<String?>(null)
        val cancelledInfo = mutableStateOf("")
        runBlocking {
            // UNDISPATCHED runs each action up to its first suspension, so cancelAndJoin cancels
            // it mid-request.
            launch(start = CoroutineStart.UNDISPATCHED) { startDaySlideshow("20210503", {}, app, sky, { _, _, _ -> }, cancelled) }.cancelAndJoin()
            launch(start = CoroutineStart.UNDISPATCHED) { loadSimilarPhotos(sky, {}, { _, _, _ -> }, cancelled) }.cancelAndJoin()
            launch(start = CoroutineStart.UNDISPATCHED) { savePhotoEdits(sky, mutableStateOf(""), mutableStateOf("x"), mutableStateOf(""), cancelled) }.cancelAndJoin()
            launch(start = CoroutineStart.UNDISPATCHED) { loadPhotoInfo(sky, cancelledInfo) }.cancelAndJoin()
        }
        // Cancellation must write no message and no info.
        assertEquals(null, cancelled.value)
        assertEquals("", cancelledInfo.value)
        // Shows the menu again; it was closed by its first callback.
        rule.runOnIdle { show = true }
        rule.onNodeWithText("🔍  Похожие").performClick()
        rule.waitUntil(10_000) { opened.size == 2 }
        val (simIds, simStart, simMore) = opened[1]
        assertEquals(0, simStart)
        assertTrue(sky.id !in simIds)
        // The first similar photo is a sky.jpg, which here can only be the other import's copy.
        assertEquals("sky.jpg", runBlocking { ApiClient.getPhoto(simIds[0]).filename })
        assertEquals(simIds, runBlocking { simMore(1) })

        // «Save» in edit mode: under Robolectric no text field inside a Dialog ever lets Compose
        // idle, so the save runs here with the states the edit mode holds.
        val msg = mutableStateOf<String?>(null)
        // The album field gets the photo's album, or an empty string when it has none.
        runBlocking { savePhotoEdits(sky, mutableStateOf(sky.albumName ?: ""), mutableStateOf("beach"), mutableStateOf(""), msg) }
        assertEquals("Сохранено", msg.value)
        assertEquals("beach", runBlocking { ApiClient.getPhoto(sky.id).tags })
    }

    @Test fun mapMarkerOpensTheMapOnThatPhoto() {
        val dir = TestServer.importPhotos()
        // GPS extraction runs as a task and must finish before the photos are listed.
        runBlocking { TestServer.awaitTask(ApiClient.gpsExtract().taskId!!) }
        val withGps = runBlocking { ApiClient.listPhotos(album = dir.name).items.filter { it.latitude != null } }
        // Two of the import's pictures carry GPS positions.
        assertEquals(2, withGps.size)
        val gs = GalleryState().apply { album = dir.name }
        rule.setContent {
            val ctx = LocalContext.current
            // The marker callback opens MapActivity with the photo's position and id.
            GalleryScreen(gs, onOpenViewer = { _, _, _ -> }) { id, lat, lng -> MapActivity.open(ctx, lat, lng, id) }
        }
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Показать на карте").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithContentDescription("Показать на карте")[0].performClick()
        assertEquals(MapActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // Reads MapActivity's private static pending field by reflection. It holds latitude,
        // longitude and photo id.
        val focus = MapActivity::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as Triple<*, *, *>
        // Whichever marker came first, its id picks the matching photo for the comparison.
        val p = withGps.first { it.id == focus.third }
        assertEquals(Triple(p.latitude, p.longitude, p.id), focus)
    }
}
