/*
 * Renders the app's tabbed main screen and handles its left navigation and filter menu, the Back
 * key and an idle-time slideshow. The local tab state picks which screen is shown, and selecting
 * tab 1 launches MapActivity instead of switching tabs. MainScreen shares state with the rest of
 * the app through the NavMenu object: it reads NavMenu.pending to open the menu on request, and it
 * publishes NavMenu.isOpen and a NavMenu.canGoLeft check. A background loop polls every three
 * seconds and starts SlideshowActivity once the app has been idle long enough, passing along the
 * gallery filters.
 */
package com.bravetra.tv.ui

import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravetra.tv.MapActivity
import com.bravetra.tv.SlideshowActivity
import com.bravetra.tv.net.ApiClient

@Composable
fun MainScreen(
    initialTab: Int,
    galleryState: GalleryState,
    facesState: FacesState,
    onOpenViewer: (List<Int>, Int, (suspend (Int) -> List<Int>)?) -> Unit,
    onOpenGroup: (Int, String) -> Unit,
    onRelogin: () -> Unit
) {
    var tab by remember { mutableStateOf(if (initialTab == 1 || initialTab == 5) 0 else initialTab) }  // tab 1 is the Map activity; tabs 1 and 5 start on Gallery
    var menuOpen by remember { mutableStateOf(false) }
    var menuAlbums by remember { mutableStateOf(listOf<String>()) }

    // Runs once per composition entry. If the request fails, runCatching discards the error and
    // the menu's album list stays empty.
    LaunchedEffect(Unit) { runCatching { menuAlbums = ApiClient.albums().items } }

    // Back key: close the filter menu, return to Gallery, or clear active filters
    BackHandler(enabled = menuOpen || tab != 0 || galleryState.hasActiveFilters) {
        // The cases are checked in order, so one Back press undoes only one level. With the menu
        // open on tab 3, the first press closes the menu, the second returns to Gallery and a
        // third clears the filters.
        when {
            menuOpen -> menuOpen = false
            tab != 0 -> tab = 0
            else -> galleryState.resetFilters()
        }
    }

    // Tab 1 (Map) is a separate Activity
    val ctx = LocalContext.current
    // Because of this check, tab 1 is never written into tab.
    val onTabSelected: (Int) -> Unit = { t -> if (t == 1) MapActivity.open(ctx) else tab = t }

    val view = LocalView.current
    val fm = LocalFocusManager.current
    // The result is remembered, so the touchscreen feature is queried only once for this screen's
    // lifetime.
    val hasTouch = remember { ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) }

    // NavMenu.pending asks the already-running MainScreen to open the menu.
    LaunchedEffect(NavMenu.pending) { if (NavMenu.pending) { NavMenu.consume(); menuOpen = true } }

    // Expose the open-state and a "can the focus move left?" check: a left move
    // counts only if it succeeds and NavMenu.focusTick changes.
    LaunchedEffect(menuOpen) {
        NavMenu.isOpen = menuOpen
        NavMenu.canGoLeft = {
            !menuOpen && runCatching {
                // The tick is captured before the move so the comparison afterwards detects
                // whether focus actually landed somewhere new.
                val t0 = NavMenu.focusTick
                fm.moveFocus(FocusDirection.Left) && NavMenu.focusTick != t0
            }.getOrDefault(false)
        }
        // After the menu closes, request focus from touch a few times so the
        // view regains focus once the tree has settled.
        if (!menuOpen) {
            repeat(5) { view.requestFocusFromTouch(); kotlinx.coroutines.delay(80) }
        }
    }

    // ── screen-saver slideshow after idle timeout ──
    // Only on devices without a touchscreen, and only while no slideshow,
    // viewer or map activity is running.
    LaunchedEffect(Unit) {
        while (true) {
            // Because the loop polls every 3 seconds, the slideshow can start up to about 3
            // seconds after the idle threshold has passed.
            kotlinx.coroutines.delay(3000)
            val idle = com.bravetra.tv.Prefs.slideshowIdleSec
            // A zero or negative idle setting turns the screen saver off. Touch devices never get
            // it.
            if (idle <= 0 || hasTouch) continue
            if (com.bravetra.tv.SlideshowActivity.running) continue
            if (com.bravetra.tv.ViewerActivity.running) continue
            if (com.bravetra.tv.MapActivity.running) continue
            val elapsed = android.os.SystemClock.elapsedRealtime() - com.bravetra.tv.MainActivity.lastInteraction
            // Example: with slideshowIdleSec = 60, the slideshow starts once more than 60000 ms
            // have passed since MainActivity.lastInteraction.
            if (elapsed > idle * 1000L) {
                val i = android.content.Intent(ctx, SlideshowActivity::class.java)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                // Without active filters the intent carries no extras, so the slideshow receives
                // none of the gallery's sort, type, album or search settings.
                if (galleryState.hasActiveFilters) {
                    i.putExtra(SlideshowActivity.EXTRA_MODE, SlideshowActivity.MODE_FILTER)
                    i.putExtra(SlideshowActivity.EXTRA_SORT, galleryState.sort)
                    i.putExtra(SlideshowActivity.EXTRA_TYPE, galleryState.typeFile)
                    i.putExtra(SlideshowActivity.EXTRA_ALBUM, galleryState.album)
                    // Pass the search to slideshow — committed if available, else current
                    i.putExtra(SlideshowActivity.EXTRA_SEARCH, galleryState.searchCommitted.ifBlank { galleryState.search })
                    i.putExtra(SlideshowActivity.EXTRA_SEMANTIC, galleryState.semantic)
                    // A null similarTo is sent as 0.
                    i.putExtra(SlideshowActivity.EXTRA_SIMILAR_TO, galleryState.similarTo ?: 0)
                }
                ctx.startActivity(i)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(bgDark)) {
        Box(Modifier.fillMaxSize().padding(start = 20.dp, top = 2.dp, end = 20.dp, bottom = 20.dp)) {
            // Any tab value other than 0, 2, 3 or 4 leaves this area empty.
            when (tab) {
                0 -> GalleryScreen(galleryState, onOpenViewer) { id, lat, lng -> MapActivity.open(ctx, lat, lng, id) }
                // Inside these branches tab is never 0, so the 64.dp value applies whenever the
                // device has a touchscreen. It makes room for the hamburger button, which is 24.dp
                // in and 44.dp wide.
                2 -> FacesScreen(facesState, if (hasTouch && tab != 0) 64.dp else 0.dp) { id, name -> onOpenGroup(id, name ?: "Группа $id") }
                3 -> ServiceScreen(if (hasTouch && tab != 0) 64.dp else 0.dp)
                4 -> SettingsScreen(if (hasTouch && tab != 0) 64.dp else 0.dp, onRelogin)
            }
        }

        // Touch-capable displays only: hamburger to open the left nav menu,
        // shown outside the Gallery tab while the menu is closed.
        if (hasTouch && tab != 0 && !menuOpen) {
            Box(
                Modifier.align(Alignment.TopStart).padding(24.dp).size(44.dp)
                    .clip(RoundedCornerShape(10.dp)).background(bgCard.copy(alpha = 0.92f))
                    .pointerInput(Unit) { detectTapGestures { menuOpen = true } },
                contentAlignment = Alignment.Center
            ) { Text("\u2630", color = textPrimary, fontSize = 16.sp) }
        }

        // The full-screen tap catcher is declared before the panel, so the panel is drawn above it
        // and taps on the panel reach the menu instead of closing it.
        if (menuOpen) {
            // Tap anywhere outside the panel dismisses the menu (single tap).
            Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { menuOpen = false } })
            // Menu panel anchored at the top start.
            Box(Modifier.align(Alignment.TopStart).padding(start = 20.dp, top = 76.dp)) {
                // The menu writes sort, type and album straight into galleryState, so
                // GalleryScreen and the slideshow extras pick up the changes.
                NavFiltersMenu(
                    tab = tab, onSelectTab = onTabSelected, onDismiss = { menuOpen = false },
                    sort = galleryState.sort, type = galleryState.typeFile, album = galleryState.album,
                    albums = menuAlbums,
                    onSort = { galleryState.sort = it }, onType = { galleryState.typeFile = it },
                    onAlbum = { galleryState.album = it }
                )
            }
        }
    }
}
