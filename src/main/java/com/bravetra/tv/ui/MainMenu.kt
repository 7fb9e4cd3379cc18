/*
 * Draws one popup that combines tab navigation with gallery filters for sort, media type and
 * album, and lets the remote's D-pad drive it. NavFiltersMenu keeps three pieces of state: which
 * filter section is expanded, the album search text, and a selected index. On every recomposition
 * it rebuilds a flat list of logical ids that matches the visible rows. Key presses move through
 * that list, and both keys and clicks reach act through it, which calls the caller's callbacks and
 * then onDismiss. FilterField, MenuRadio and SectionHeader draw the rows.
 */
package com.bravetra.tv.ui

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Навигационное меню: вкладки + фильтры (сортировка, тип, альбом) одним
 * меню.
 *
 * Управление с пульта идёт по плоскому списку entries.
 */
@Composable
fun NavFiltersMenu(
    tab: Int, onSelectTab: (Int) -> Unit, onDismiss: () -> Unit,
    sort: String, type: String?, album: String?, albums: List<String>,
    onSort: (String) -> Unit, onType: (String?) -> Unit,
    onAlbum: (String?) -> Unit,
) {
    // The tab index doubles as its logical id 0..4, matching the `0 until 5` loop in entries and
    // the `in 0..4` branch of act, so adding a tab means changing all three.
    val tabs = listOf("Галерея", "Карта", "Лица", "Сервис", "Настройки")
    // Holds "sort", "type", "album" or null; opening one section replaces any other, so at most
    // one is expanded.
    var openField by remember { mutableStateOf<String?>(null) }
    var q by remember { mutableStateOf("") }
    // Label to value pairs; the list order fixes the ids 11..13 that act maps back with `i - 11`.
    val sortOpts = listOf("★ Лучшие" to "star", "Новые" to "new", "Старые" to "old")
    // A null value means no type filter; ids are 21..23.
    val typeOpts = listOf("Все" to null, "Фото" to "photo", "Видео" to "video")
    // Case-insensitive substring match; album ids are 32 plus the position in this filtered list,
    // so they shift whenever q changes.
    val shownAlbums =
        if (q.isBlank()) albums else albums.filter { it.contains(q, ignoreCase = true) }
    // плоский список логических id: вкладки, потом фильтры (зависит от
    // раскрытых полей)
    val entries = buildList {
        for (i in 0 until 5) add(i)
        add(10)
        if (openField == "sort") for (k in sortOpts.indices) add(11 + k)
        add(20)
        if (openField == "type") for (k in typeOpts.indices) add(21 + k)
        add(30)
        if (openField == "album") {
            add(31)
            for (k in shownAlbums.indices) add(32 + k)
        }
    }
    // sel is an index into entries, not an id; it starts on the current tab because tabs fill
    // indices 0..4, and later changes of tab do not move it.
    val sel = remember { mutableStateOf(tab.coerceIn(0, 4)) }
    // When a section collapses the list shrinks, so sel is clamped, e.g. index 11 with 8 entries
    // left becomes 7; entries always holds at least the 8 fixed ids.
    LaunchedEffect(entries.size) {
        if (sel.value >= entries.size) sel.value = (entries.size - 1).coerceAtLeast(0)
    }
    // действие по логическому id: 0..4 вкладки, 10/20/30 раскрытие полей, остальное — выбор значения
    fun act(i: Int) {
        when (i) {
            in 0..4 -> { onSelectTab(i); onDismiss() }
            // Pressing an open field's header closes it; otherwise that section opens and any
            // other collapses.
            10 -> openField = if (openField == "sort") null else "sort"
            in 11..13 -> { onSort(sortOpts[i - 11].second); openField = null; onDismiss() }
            20 -> openField = if (openField == "type") null else "type"
            in 21..23 -> { onType(typeOpts[i - 21].second); openField = null; onDismiss() }
            30 -> openField = if (openField == "album") null else "album"
            // "All albums" clears both the search text and the album filter.
            31 -> { q = ""; onAlbum(null); openField = null; onDismiss() }
            else -> shownAlbums.getOrNull(i - 32)?.let {
                q = ""; onAlbum(it); openField = null; onDismiss()
            }
        }
    }
    // The key lambda is registered only once, so it calls through handler, which
    // rememberUpdatedState points at the newest closure over entries, openField and act.
    val handler by rememberUpdatedState { ev: KeyEvent ->
        val n = entries.size
        when (ev.keyCode) {
            // Adding n keeps the remainder non-negative: with n = 8, Up from index 0 gives (0 - 1
            // + 8) % 8 = 7, the last row.
            KeyEvent.KEYCODE_DPAD_UP -> { sel.value = (sel.value - 1 + n) % n; true }
            // Down from the last row wraps to index 0.
            KeyEvent.KEYCODE_DPAD_DOWN -> { sel.value = (sel.value + 1) % n; true }
            // Handled keys return true; every other key returns false and is reported as not
            // handled.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                entries.getOrNull(sel.value)?.let { act(it) }; true
            }
            else -> false
        }
    }
    // Keyed on Unit, so registration runs once for the menu's lifetime.
    DisposableEffect(Unit) { NavMenu.onKey = { handler(it) }; NavFiltersMenuDisposable() }
    // Highlight follows the id at the selected index, so the border marks the key-selected row.
    fun hi(mid: Int) = entries.getOrNull(sel.value) == mid
    // A click first moves sel to the clicked row's index, so D-pad and pointer share one
    // highlight; an id not found (-1) falls back to index 0.
    val pick: (Int) -> Unit = { i -> sel.value = entries.indexOf(i).coerceAtLeast(0); act(i) }
    // Any value other than "star" or "new" is shown as the oldest-first label.
    val sortLabel = when (sort) { "star" -> "★ Лучшие"; "new" -> "Новые"; else -> "Старые" }
    val typeLabel = when (type) { null -> "Все"; "photo" -> "Фото"; else -> "Видео" }
    // Names longer than 14 characters are cut to 14 plus an ellipsis, so a 20-character name shows
    // 15 characters.
    val albumLabel = album?.let { if (it.length > 14) it.take(14) + "…" else it } ?: "Все"

    // две колонки: навигационные вкладки слева, фильтры справа
    Row(
        modifier = Modifier
            .widthIn(min = 340.dp, max = 560.dp)
            .heightIn(max = (LocalConfiguration.current.screenHeightDp - 130)
                .coerceAtLeast(220).dp)
            .background(bgCard, RoundedCornerShape(12.dp))
            .border(1.dp, Color(0xFF2C2C2E), RoundedCornerShape(12.dp))
            .padding(vertical = 6.dp),
    ) {
        // The outer Row is capped at screen height minus 130dp, but never below 220dp; each column
        // scrolls on its own, and the 0.9 : 1.2 weights give about 43% and 57% of the width.
        Column(modifier = Modifier.weight(0.9f).verticalScroll(rememberScrollState())) {
            SectionHeader("Навигация")
            tabs.forEachIndexed { i, t ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 6.dp, vertical = 1.dp)
                        .then(if (hi(i)) Modifier.border(2.dp, accent, RoundedCornerShape(8.dp))
                              else Modifier)
                        .background(if (hi(i)) bgCard.copy(alpha = 0.6f) else Color.Transparent,
                            RoundedCornerShape(8.dp))
                        .clickable { pick(i) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Blank padding keeps other tabs aligned with the checked one; the check marks
                    // the active tab, while the border marks key selection.
                    Text(if (i == tab) "✓ " else "   ",
                        color = accent, fontSize = 13.sp)
                    Text(t, color = if (i == tab) accent else textPrimary, fontSize = 13.sp)
                }
            }
        }
        // тонкий разделитель колонок
        Box(Modifier.width(1.dp).fillMaxHeight()
            .padding(vertical = 6.dp).background(Color(0xFF2C2C2E)))
        Column(modifier = Modifier.weight(1.2f).verticalScroll(rememberScrollState())) {
            SectionHeader("Фильтры")
            // The header goes through pick, so a click also moves the highlight to id 10 before it
            // toggles.
            FilterField("Сортировка", sortLabel, openField == "sort",
                onToggle = { pick(10) }, selected = hi(10)) {
                // Clicking an option calls onSort through MenuRadio directly and then closes; only
                // keys reach it through act.
                sortOpts.forEachIndexed { k, (label, v) ->
                    MenuRadio(label, sort == v, dismissOnPick = true,
                        onDismiss = { onDismiss(); openField = null },
                        highlighted = hi(11 + k), onPick = { onSort(v) })
                }
            }
            FilterField("Тип", typeLabel, openField == "type",
                onToggle = { pick(20) }, selected = hi(20)) {
                typeOpts.forEachIndexed { k, (label, v) ->
                    MenuRadio(label, type == v, dismissOnPick = true,
                        onDismiss = { onDismiss(); openField = null },
                        highlighted = hi(21 + k), onPick = { onType(v) })
                }
            }
            FilterField("Альбом", albumLabel, openField == "album",
                onToggle = { pick(30) }, selected = hi(30)) {
                // The search field appears only for more than 10 albums; typing changes q, which
                // reshapes shownAlbums and entries.
                if (albums.size > 10) {
                    TextField(
                        value = q,
                        onValueChange = { q = it },
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        textStyle = TextStyle(color = textPrimary, fontSize = 14.sp),
                        placeholder = searchHintText,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = bgCard.copy(alpha = 0.4f),
                            unfocusedContainerColor = bgCard.copy(alpha = 0.4f),
                            cursorColor = accent),
                        singleLine = true)
                }
                Column {
                    MenuRadio("Все альбомы", album == null, dismissOnPick = true,
                        onDismiss = { onDismiss(); openField = null },
                        highlighted = hi(31), onPick = { q = ""; onAlbum(null) })
                    // k matches the 32 + k ids in entries because both loop over the same
                    // shownAlbums.
                    shownAlbums.forEachIndexed { k, a ->
                        MenuRadio(a, album == a, dismissOnPick = true,
                            onDismiss = { onDismiss(); openField = null },
                            highlighted = hi(32 + k), onPick = { q = ""; onAlbum(a) })
                    }
                    // Shown only for a non-blank search with no match; it has no id, so keys skip
                    // it.
                    if (shownAlbums.isEmpty() && q.isNotBlank())
                        Text("ничего не найдено", color = textHint, fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
                }
            }
        }
    }
}

/** Строка фильтра: компактное текущее значение → по клику раскрывает секцию под ней. */
@Composable
fun FilterField(label: String, value: String, expanded: Boolean, onToggle: () -> Unit,
                selected: Boolean = false, content: @Composable () -> Unit) {
    // The header row and its expandable content stay stacked, so options appear directly under
    // their field.
    Column {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 1.dp)
                .then(if (selected) Modifier.border(2.dp, accent, RoundedCornerShape(8.dp))
                      else Modifier)
                .background(when {
                    // Key selection wins over the expanded shade when both apply.
                    selected -> bgCard.copy(alpha = 0.6f)
                    expanded -> bgCard.copy(alpha = 0.5f)
                    else -> Color.Transparent
                }, RoundedCornerShape(8.dp))
                .clickable(onClick = onToggle)
                .padding(horizontal = 14.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = textHint, fontSize = 10.sp)
                Text(value, color = textPrimary, fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(if (expanded) "▴" else "▾", color = accent, fontSize = 14.sp)
        }
        // Option rows exist only while expanded, matching when their ids are in entries.
        if (expanded) content()
    }
}

/**
 * Non-interactive bold column title; it has no id, so key navigation passes over it.
 */
@Composable
fun SectionHeader(text: String) {
    Text(text, modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 2.dp),
        color = textHint, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/**
 * checked draws the tick and accent colour for the current value; highlighted draws the selection
 * border; a click runs onPick, then onDismiss only if dismissOnPick.
 */
@Composable
fun MenuRadio(text: String, checked: Boolean, dismissOnPick: Boolean = false,
              onDismiss: () -> Unit = {}, highlighted: Boolean = false, onPick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 1.dp)
            .then(if (highlighted) Modifier.border(2.dp, accent, RoundedCornerShape(8.dp))
                  else Modifier)
            .background(if (highlighted) bgCard.copy(alpha = 0.6f) else Color.Transparent,
                RoundedCornerShape(8.dp))
            .clickable { onPick(); if (dismissOnPick) onDismiss() }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Three spaces pad unchecked rows to the width of the tick prefix.
        Text((if (checked) "✓ " else "   ") + text,
            color = if (checked) accent else textPrimary, fontSize = 14.sp)
    }
}
