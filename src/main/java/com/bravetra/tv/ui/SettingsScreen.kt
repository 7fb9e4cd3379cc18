/*
 * Draws one scrolling settings column for the TV photo client. Most choices are chips that write
 * straight to Prefs when clicked. Each chip also keeps a remembered local copy, and that copy is
 * what drives its selected highlight. The three text fields (server, interval, count) stay local
 * until a button commits them. Network work (server check, cloud save and restore, update check)
 * runs in the screen's coroutine scope. All actions report through the one shared `info` message,
 * which is drawn in green at the bottom of the column.
 */
package com.bravetra.tv.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravetra.tv.Prefs
import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.net.AppVersionInfo
import com.bravetra.tv.net.SettingsSync
import kotlinx.coroutines.launch

/** Настройки: сервер, галерея, просмотр фото, тема, заставка, автозапуск
 *  слайдшоу, аккаунт, настройки в облаке, о приложении. */
@Composable
fun SettingsScreen(topPadding: Dp = 0.dp, onRelogin: () -> Unit) {
    // The scope is tied to this composition, so coroutines started from the buttons are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Each remembered value is read from Prefs only once, on entry into composition; later changes
    // to Prefs made elsewhere are not picked up until the screen is composed again.
    var server by remember { mutableStateOf(Prefs.serverUrl) }
    // Interval and count are held as strings so that an empty or half-typed field survives; they
    // are parsed only when the save button is pressed.
    var interval by remember { mutableStateOf(Prefs.slideshowIntervalSec.toString()) }
    var count by remember { mutableStateOf(Prefs.slideshowCount.toString()) }
    var source by remember { mutableStateOf(Prefs.slideshowSource) }
    var starMin by remember { mutableStateOf(Prefs.slideshowStarMin) }
    // Stays empty until the fetch below succeeds; until then only the "Все альбомы" chip is
    // offered.
    var albums by remember { mutableStateOf<List<String>>(emptyList()) }
    var album by remember { mutableStateOf(Prefs.slideshowAlbum) }
    var layout by remember { mutableStateOf(Prefs.galleryLayout) }
    var scale by remember { mutableStateOf(Prefs.viewerScale) }
    var colsP by remember { mutableStateOf(Prefs.galleryColsPortrait) }
    var colsL by remember { mutableStateOf(Prefs.galleryColsLandscape) }
    // A single status message shared by every action; whichever action writes last wins, and null
    // hides the line.
    var info by remember { mutableStateOf<String?>(null) }

    // Список альбомов для выбора альбома заставки
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the fetch runs once per entry into composition; runCatching swallows
        // any failure and leaves the list empty.
        runCatching { albums = ApiClient.albums().items }
    }

    // Vertical scrolling is needed because the full column is taller than a TV screen; only the
    // accent-colour row scrolls horizontally as well.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text("Настройки", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 12.dp).padding(top = topPadding))

        // --- Сервер ---
        Text("Сервер", color = accent, fontSize = 14.sp)
        TvTextField(value = server, onValueChange = { server = it },
            placeholder = "Адрес сервера",
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
        // The typed address is handed to saveAndVerifyServer together with a callback that writes
        // its result into info; this screen does not assign Prefs.serverUrl itself.
        TvButton("Сохранить и проверить", onClick = {
            scope.launch { saveAndVerifyServer(server) { info = it } }
        })

        Spacer(Modifier.height(16.dp))
        Text("Галерея", color = accent, fontSize = 14.sp)
        StatusLine("Раскладка сетки: masonry — высота плитки по пропорциям фото, " +
            "плитка — равномерные квадраты, полки — ряды по выбранному числу колонок " +
            "(ширина плитки по пропорции фото).")
        // Each chip sets the local state (which drives the highlight) and then persists the same
        // string to Prefs.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TvChip("Masonry", layout == "masonry", onClick = {
                layout = "masonry"; Prefs.galleryLayout = layout })
            TvChip("Плитка", layout == "grid", onClick = {
                layout = "grid"; Prefs.galleryLayout = layout })
            TvChip("Полки", layout == "rows", onClick = {
                layout = "rows"; Prefs.galleryLayout = layout })
        }
        StatusLine("Колонок в портретной ориентации:")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Portrait offers 1 to 6 columns and landscape 4 to 10; these ranges limit only what
            // can be picked here.
            for (c in 1..6) TvChip(c.toString(), colsP == c, onClick = {
                colsP = c; Prefs.galleryColsPortrait = c })
        }
        StatusLine("Колонок в альбомной ориентации:")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (c in 4..10) TvChip(c.toString(), colsL == c, onClick = {
                colsL = c; Prefs.galleryColsLandscape = c })
        }

        Spacer(Modifier.height(16.dp))
        Text("Просмотр фото", color = accent, fontSize = 14.sp)
        StatusLine("«На весь экран» — фото той же ориентации, что экран (портрет в портрете, " +
            "альбом в альбоме), равномерно без деформации заполняет весь экран, " +
            "не помещающиеся края уходят за границы и видны при уменьшении щипком; " +
            "фото другой ориентации показывается целиком с чёрными полями. " +
            "«Без обрезания» — всегда целиком с полями.")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TvChip("Без обрезания", scale != "fill", onClick = {
                scale = ""; Prefs.viewerScale = "" })
            TvChip("На весь экран", scale == "fill", onClick = {
                scale = "fill"; Prefs.viewerScale = "fill" })
        }

        Spacer(Modifier.height(16.dp))
        Text("Тема", color = accent, fontSize = 14.sp)
        StatusLine("Режим оформления и акцентный цвет — применяются при переходе " +
            "между вкладками.")
        // Remembered inside the Column; this works because the call sits at a fixed position in
        // the composition on every pass.
        var themeMode by remember { mutableStateOf(Prefs.themeMode) }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf(
                "system" to "Как в системе",
                "light" to "Светлая",
                "dark" to "Тёмная",
                "blue" to "Синяя",
            ).forEach { (value, label) ->
                TvChip(label, themeMode == value, onClick = {
                    themeMode = value; Prefs.themeMode = value })
            }
        }
        var accentColor by remember { mutableStateOf(Prefs.accentColor) }
        Row(Modifier.padding(top = 4.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Colours are ARGB Longs. c.toInt() keeps the low 32 bits, which hold the whole ARGB
            // value, so Color(Int) gets the intended colour. Selection compares the Long with
            // Prefs.accentColor, so a stored value not in this list leaves no chip selected.
            listOf(
                0xFFE94560L to "Красный",
                0xFF3B82F6L to "Синий",
                0xFF22C55EL to "Зелёный",
                0xFFF59E0BL to "Оранжевый",
                0xFFA855F7L to "Фиолетовый",
                0xFF06B6D4L to "Бирюзовый",
            ).forEach { (c, label) ->
                ColorChip(Color(c.toInt()), label, accentColor == c, onClick = {
                    accentColor = c; Prefs.accentColor = c })
            }
        }

        Spacer(Modifier.height(16.dp))
        Text("Заставка (крутится при засыпании бокса)", color = accent, fontSize = 14.sp)
        StatusLine("Порядок — как «Лучшие» на сайте: star DESC, sort ASC, id ASC (или новые).")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TvChip("Лучшие фото", source == "best", onClick = {
                source = "best"; Prefs.slideshowSource = "best" })
            TvChip("Новые фото", source == "new", onClick = {
                source = "new"; Prefs.slideshowSource = "new" })
        }
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Мин. ★:", color = textHint, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.CenterVertically))
            // 0 means no minimum and is labelled "любые"; for example s = 3 is labelled "★3+".
            for (s in 0..5) {
                TvChip(if (s == 0) "любые" else "★$s+", starMin == s, onClick = {
                    starMin = s; Prefs.slideshowStarMin = s })
            }
        }
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // An empty string stands for all albums; only the first eight fetched albums get a
            // chip.
            TvChip("Все альбомы", album.isEmpty(), onClick = {
                album = ""; Prefs.slideshowAlbum = "" })
            for (a in albums.take(8)) {
                TvChip(a, album == a, onClick = {
                    album = a; Prefs.slideshowAlbum = a })
            }
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column {
                Text("Интервал, сек", color = textHint, fontSize = 12.sp)
                // Filtering keeps only digits, so typing "1a5" leaves "15"; the field can still
                // end up empty.
                TvTextField(value = interval, onValueChange = { interval = it.filter(Char::isDigit) },
                    placeholder = "сек", keyboardType = KeyboardType.Number,
                    modifier = Modifier.width(140.dp))
            }
            Column {
                Text("Сколько фото", color = textHint, fontSize = 12.sp)
                TvTextField(value = count, onValueChange = { count = it.filter(Char::isDigit) },
                    placeholder = "шт", keyboardType = KeyboardType.Number,
                    modifier = Modifier.width(140.dp))
            }
        }
        // Empty input, or a number too large for Int such as "99999999999", makes toIntOrNull
        // return null, so the defaults 10 and 300 are saved instead. Zero is accepted as typed.
        // The message reads the values back from Prefs, including the source and star minimum that
        // the chips already saved.
        TvButton("Сохранить настройки заставки", onClick = {
            Prefs.slideshowIntervalSec = interval.toIntOrNull() ?: 10
            Prefs.slideshowCount = count.toIntOrNull() ?: 300
            info = "Сохранено: интервал ${Prefs.slideshowIntervalSec}с, " +
                "${Prefs.slideshowCount} фото, ${if (Prefs.slideshowSource == "best") "лучшие" else "новые"}, " +
                "★≥${Prefs.slideshowStarMin}"
        })
        // runCatching turns a failed launch, for example a device with no screen for this action,
        // into an info message instead of a crash.
        TvButton("Открыть системные настройки заставки", onClick = {
            runCatching {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
                // Activity.
                context.startActivity(Intent(Settings.ACTION_DREAM_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { info = "Не удалось открыть настройки: ${it.message}" }
        })
        StatusLine("В настройках ТВ выберите «Фото Альбом ТВ» как заставку.")

        Spacer(Modifier.height(16.dp))
        Text("Автозапуск слайдшоу при бездействии", color = accent, fontSize = 14.sp)
        StatusLine("ROM бокса игнорирует системную заставку — приложение само " +
            "показывает фото, если пульт молчит.")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Remembered inside the Row; 0 is the "выкл" (off) choice, and the other values are
            // seconds.
            var idle by remember { mutableStateOf(Prefs.slideshowIdleSec) }
            for ((sec, label) in listOf(0 to "выкл", 30 to "30 сек", 60 to "1 мин",
                    120 to "2 мин", 300 to "5 мин")) {
                TvChip(label, idle == sec, onClick = {
                    idle = sec; Prefs.slideshowIdleSec = sec })
            }
        }

        Spacer(Modifier.height(16.dp))
        Text("Аккаунт", color = accent, fontSize = 14.sp)
        StatusLine("Пользователь: ${Prefs.username}")
        // Prefs are cleared first, then the in-memory API token is dropped, and only then does the
        // caller's onRelogin navigate away.
        TvButton("Выйти", onClick = {
            Prefs.logout(); ApiClient.token = null; onRelogin() })

        Spacer(Modifier.height(16.dp))
        Text("Настройки в облаке", color = accent, fontSize = 14.sp)
        // The message shows SettingsSync.deviceKey.
        StatusLine("Сервер хранит настройки для этого устройства (${SettingsSync.deviceKey}) — они вернутся после переустановки приложения. Токен и пароль не сохраняются — после переустановки достаточно заново войти.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each button launches its own coroutine, so pressing both quickly can run a save and
            // a restore at the same time.
            TvButton("⬆ Сохранить на сервер", onClick = {
                scope.launch { saveSettingsToServer { info = it } }
            })
            TvButton("⬇ Восстановить с сервера", onClick = {
                scope.launch { restoreSettingsFromServer { info = it } }
            })
        }

        Spacer(Modifier.height(16.dp))
        Text("О приложении", color = accent, fontSize = 14.sp)
        // Package info is looked up on every recomposition; if the lookup fails, pkg is null and
        // the version line shows "?".
        val pkg = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        StatusLine("Версия ${pkg?.versionName ?: "?"} (build ${pkg?.versionCode ?: "?"})")
        StatusLine("Клиент фотоархива Photo Album (FastAPI): галерея, поиск и семантика, " +
            "лица и похожие лица, слайдшоу и заставка. " +
            "Сервер: ${Prefs.serverUrl}")
        var autoCheck by remember { mutableStateOf(Prefs.autoUpdateCheck) }
        var checkingUpdate by remember { mutableStateOf(false) }
        var updateRemote by remember { mutableStateOf<AppVersionInfo?>(null) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TvChip("Проверять при запуске", autoCheck, onClick = {
                autoCheck = !autoCheck; Prefs.autoUpdateCheck = autoCheck })
            // The checkingUpdate flag ignores presses while a check is running; clearing the flag
            // is left to checkForUpdate through its first callback.
            TvButton(if (checkingUpdate) "Проверка…" else "Проверить обновления", onClick = {
                if (checkingUpdate) return@TvButton
                checkingUpdate = true
                scope.launch {
                    // checkForUpdate receives three setters: one for the busy flag, one for the
                    // info message and one for the remote version found.
                    checkForUpdate(context, { checkingUpdate = it }, { info = it },
                        { updateRemote = it })
                }
            })
        }
        // A non-null updateRemote shows the dialog; both dismiss and "skip" set it back to null,
        // so the dialog stays hidden until the next check finds a version.
        updateRemote?.let { r ->
            UpdateDialog(r, onDismiss = { updateRemote = null }, onSkipVersion = { updateRemote = null })
        }
        // Drawn as the last item of the column, so after a button press the message may sit below
        // the visible area until the user scrolls down.
        info?.let { StatusLine(it, Color(0xFF9BE29B)) }
    }
}

/** Цветной «чип» для выбора акцентного цвета: кружок цвета + подпись. */
@Composable
private fun ColorChip(color: Color, label: String, selected: Boolean, onClick: () -> Unit) {
    // Drives only the border width and colour, so focus is visible when navigating with a remote.
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier.padding(4.dp)
            .background(if (selected) accent else bgCard, RoundedCornerShape(20.dp))
            .border(if (focused) 2.dp else 1.dp,
                if (focused) accent else Color(0xFF3A3A3C), RoundedCornerShape(20.dp))
            .focusable()
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A 14 dp circle filled with the colour being offered.
        Box(Modifier.size(14.dp).background(color, CircleShape))
        // The label turns white when the chip is selected, because the chip background then
        // becomes the accent colour.
        Text(label, color = if (selected) Color.White else textPrimary, fontSize = 15.sp,
            maxLines = 1)
    }
}
