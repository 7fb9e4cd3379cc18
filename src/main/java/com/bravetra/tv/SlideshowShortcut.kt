/*
 * Keeps a slideshow context in Prefs so that a launcher shortcut can restart the show from the
 * photo being viewed. startSession writes every context field, mapping nulls to empty strings or
 * 0, sets both flags and registers the shortcut; after that, navigate updates only the photo id
 * while the session is active. loadCtx, called by SlideshowActivity in viewer mode, reads the
 * fields back and turns blanks and non-positive numbers into null.
 */
package com.bravetra.tv

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import com.bravetra.tv.net.SlideshowFeed

/**
 * Динамический шорткат слайдшоу «с текущего фото» через ShortcutManager.
 * Просмотрщик задаёт цель через [startSession]/[navigate]/[endSession];
 * шорткат открывает [SlideshowActivity] в режиме [SlideshowActivity.MODE_VIEWER].
 */
object SlideshowShortcut {
    /**
     * The id is fixed, so each registration replaces the same shortcut.
     */
    private const val ID = "slideshow_from_viewer"
    /**
     * Gates navigate only. endSession leaves the saved fields in place, so the shortcut still
     * opens the last photo.
     */
    @Volatile private var sessionActive = false
    /**
     * A one-shot flag: startSession sets it and consumeTrack clears it.
     */
    @Volatile private var pendingTrack = false

    /** Начать сессию: сохранить контекст [ctx] в Prefs и зарегистрировать шорткат. */
    fun startSession(context: Context, ctx: SlideshowFeed.Ctx) {
        Prefs.init(context)
        Prefs.ssPhotoId = ctx.photoId
        Prefs.ssSort = ctx.sort
        Prefs.ssType = ctx.typeFile ?: ""
        Prefs.ssAlbum = ctx.album ?: ""
        Prefs.ssSearch = ctx.search ?: ""
        Prefs.ssSemantic = ctx.semantic
        Prefs.ssGroupId = ctx.groupId ?: 0
        Prefs.ssSimilarTo = ctx.similarTo ?: 0
        Prefs.ssDay = ctx.day ?: ""
        sessionActive = true
        pendingTrack = true
        register(context)
    }

    /** Разовый флаг: true один раз после [startSession]. */
    fun consumeTrack(): Boolean { val was = pendingTrack; pendingTrack = false; return was }

    /** Завершить сессию: [navigate] больше не обновляет текущее фото. */
    fun endSession() { sessionActive = false }

    /** Сохранить текущее фото [id], если сессия активна. */
    fun navigate(id: Int) {
        if (!sessionActive) return
        Prefs.ssPhotoId = id
    }

    /** Восстановить контекст из Prefs; null, если фото не задано. */
    fun loadCtx(context: Context): SlideshowFeed.Ctx? {
        Prefs.init(context)
        val photoId = Prefs.ssPhotoId
        // A photo id of 0 or less, including one that was never set, gives null, and
        // SlideshowActivity then builds its feed with a null context.
        if (photoId <= 0) return null
        return SlideshowFeed.Ctx(
            photoId = photoId,
            sort = Prefs.ssSort,
            typeFile = Prefs.ssType.takeIf { it.isNotBlank() },
            album = Prefs.ssAlbum.takeIf { it.isNotBlank() },
            search = Prefs.ssSearch.takeIf { it.isNotBlank() },
            semantic = Prefs.ssSemantic,
            groupId = Prefs.ssGroupId.takeIf { it > 0 },
            similarTo = Prefs.ssSimilarTo.takeIf { it > 0 },
            day = Prefs.ssDay.takeIf { it.isNotBlank() },
        )
    }

    private fun register(context: Context) {
        try {
            // Returns quietly when the shortcut service is unavailable.
            val sm = context.getSystemService(Context.SHORTCUT_SERVICE) as? ShortcutManager ?: return
            val intent = Intent(context, SlideshowActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .putExtra(SlideshowActivity.EXTRA_MODE, SlideshowActivity.MODE_VIEWER)
            val info = ShortcutInfo.Builder(context, ID)
                .setShortLabel("Слайдшоу")
                .setLongLabel("Слайдшоу с просматриваемого фото")
                .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(intent)
                .build()
            // setDynamicShortcuts replaces the app's whole dynamic shortcut list with this single
            // entry.
            sm.setDynamicShortcuts(listOf(info))
        } catch (_: Exception) { /* шорткат необязателен */ }
    }
}
