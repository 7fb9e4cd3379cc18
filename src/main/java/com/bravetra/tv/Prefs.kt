/*
 * Prefs keeps every app setting in one private SharedPreferences file and exposes each setting as
 * a property that reads with a default and writes asynchronously through apply. init must run
 * before any property or function is used, because the backing preferences object is lateinit.
 * Some setters clamp or whitelist their input, and recent searches are stored as one
 * newline-joined string per search mode. A fixed set of keys can be exported and imported for
 * account sync, and callers can register listeners to see writes.
 */
package com.bravetra.tv

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    /**
     * Every key lives in this one file, so renaming it makes all existing settings unreachable and
     * they fall back to defaults.
     */
    private const val FILE = "photo_tv_prefs"
    /**
     * Returned by serverUrl whenever no server_url is stored, or when the stored value reads back
     * as null.
     */
    const val DEFAULT_SERVER = "http://192.168.1.164:5040"
    /**
     * Reading or writing any property before init throws UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    /**
     * Safe to call repeatedly. Only the first call binds the file, and it binds through the
     * application context, so no Activity is retained and later contexts are ignored.
     */
    fun init(context: Context) {
        if (!::sp.isInitialized) {
            sp = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        }
    }

    var serverUrl: String
        get() = sp.getString("server_url", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(value) {
            sp.edit().putString("server_url", value.trimEnd('/')).apply()
        }

    var token: String?
        get() = sp.getString("token", null)
        set(value) {
            // Per SharedPreferences semantics, assigning null removes the key, after which the
            // getter returns null again.
            sp.edit().putString("token", value).apply()
        }

    var username: String
        get() = sp.getString("username", "") ?: ""
        set(value) {
            sp.edit().putString("username", value).apply()
        }

    /** 自动播放间隔（秒） */
    var slideshowIntervalSec: Int
        get() = sp.getInt("slideshow_interval", 10)
        set(value) = sp.edit().putInt("slideshow_interval", value.coerceIn(2, 300)).apply()

    /** 自动播放来源: best=精选, album=相册 */
    var slideshowSource: String
        get() = sp.getString("slideshow_source", "best") ?: "best"
        set(value) = sp.edit().putString("slideshow_source", value).apply()

    /** 精选模式取前 N 张 */
    var slideshowCount: Int
        get() = sp.getInt("slideshow_count", 300)
        set(value) = sp.edit().putInt("slideshow_count", value.coerceIn(20, 1000)).apply()

    /** 相册模式的相册关键词 */
    var slideshowAlbum: String
        get() = sp.getString("slideshow_album", "") ?: ""
        set(value) = sp.edit().putString("slideshow_album", value).apply()

    /** 精选候选的最低评分（0=不过滤） */
    var slideshowStarMin: Int
        get() = sp.getInt("slideshow_star_min", 0)
        set(value) = sp.edit().putInt("slideshow_star_min", value.coerceIn(0, 5)).apply()

    /** 闲置多少秒后自动进入播放（0=不自动） */
    var slideshowIdleSec: Int
        get() = sp.getInt("slideshow_idle", 60)
        set(value) = sp.edit().putInt("slideshow_idle", value).apply()

    /** 瀑布流布局: masonry=不裁剪(默认), grid=满格裁剪, rows=视频预览/图片紧凑 */
    var galleryLayout: String
        get() = (sp.getString("gallery_layout", "masonry") ?: "masonry")
            .let { if (it in setOf("masonry", "grid", "rows")) it else "masonry" }
        set(value) = sp.edit()
            .putString("gallery_layout", if (value in setOf("masonry", "grid", "rows")) value else "masonry")
            .apply()

    /** 竖向列数 (layout=grid,rows 用) */
    var galleryColsPortrait: Int
        get() = sp.getInt("gallery_cols_portrait", 3)
        set(value) = sp.edit().putInt("gallery_cols_portrait", value.coerceIn(1, 6)).apply()

    /** 横向列数 */
    var galleryColsLandscape: Int
        get() = sp.getInt("gallery_cols_landscape", 6)
        set(value) = sp.edit().putInt("gallery_cols_landscape", value.coerceIn(2, 10)).apply()

    /** 详情页图片显示方式: ""=Fit, fill=裁切填满 */
    var viewerScale: String
        get() = sp.getString("viewer_scale", "") ?: ""
        set(value) = sp.edit().putString("viewer_scale", if (value == "fill") "fill" else "").apply()

    /** 当前正在浏览的目录与筛选 */
    var ssPhotoId: Int
        get() = sp.getInt("ss_photo_id", 0)
        set(value) = sp.edit().putInt("ss_photo_id", value).apply()

    /**
     * None of the ss* browsing-state keys appear in syncableKeys, so they stay on this device, as
     * do token, username and search history.
     */
    var ssSort: String
        get() = sp.getString("ss_sort", "star") ?: "star"
        set(value) = sp.edit().putString("ss_sort", value).apply()

    var ssType: String
        get() = sp.getString("ss_type", "") ?: ""
        set(value) = sp.edit().putString("ss_type", value).apply()

    var ssAlbum: String
        get() = sp.getString("ss_album", "") ?: ""
        set(value) = sp.edit().putString("ss_album", value).apply()

    var ssSearch: String
        get() = sp.getString("ss_search", "") ?: ""
        set(value) = sp.edit().putString("ss_search", value).apply()

    var ssSemantic: Boolean
        get() = sp.getBoolean("ss_semantic", false)
        set(value) = sp.edit().putBoolean("ss_semantic", value).apply()

    var ssGroupId: Int
        get() = sp.getInt("ss_group_id", 0)
        set(value) = sp.edit().putInt("ss_group_id", value).apply()

    var ssSimilarTo: Int
        get() = sp.getInt("ss_similar_to", 0)
        set(value) = sp.edit().putInt("ss_similar_to", value).apply()

    var ssDay: String
        get() = sp.getString("ss_day", "") ?: ""
        set(value) = sp.edit().putString("ss_day", value).apply()

    /** 启动时静默检查更新 */
    var autoUpdateCheck: Boolean
        get() = sp.getBoolean("auto_update_check", true)
        set(value) = sp.edit().putBoolean("auto_update_check", value).apply()

    /** 自动检查时用户点“忽略此版本”记住的 versionCode，命中则不再自动提示 */
    var updateSkipCode: Int
        get() = sp.getInt("update_skip_code", 0)
        set(value) = sp.edit().putInt("update_skip_code", value).apply()

    // ========== 搜索历史（按文本/语义分开，最新在前） ==========
    private fun histList(key: String): List<String> =
        (sp.getString(key, "") ?: "").split('\n').filter { it.isNotBlank() }

    /**
     * Keeps a most-recent-first list per mode. For example, remembering "b" when the history is
     * [a, b, c] yields [b, a, c].
     */
    fun rememberSearch(q: String, semantic: Boolean) {
        val s = q.trim()
        // Blank or whitespace-only queries are ignored. The stored text is the trimmed query.
        if (s.isEmpty()) return
        val key = if (semantic) "search_hist_sem" else "search_hist_text"
        val cur = listOf(s) + histList(key).filter { it != s }
        // Only the newest 15 entries are kept. histList later drops any blank pieces when the
        // string is split back on newlines.
        sp.edit().putString(key, cur.take(15).joinToString("\n")).apply()
    }

    fun searchHistory(semantic: Boolean): List<String> =
        histList(if (semantic) "search_hist_sem" else "search_hist_text")

    /**
     * Clears only the list for the given mode. The other mode's history is untouched.
     */
    fun clearSearchHistory(semantic: Boolean) {
        sp.edit().remove(if (semantic) "search_hist_sem" else "search_hist_text").apply()
    }

    // ========== 外观（可跨设备同步） ==========
    /** 强调色 ARGB（long），默认 0xFFE94560 */
    var accentColor: Long
        get() = sp.getLong("accent_color", 0xFFE94560L)
        set(value) = sp.edit().putLong("accent_color", value and 0xFFFFFFFFL).apply()

    /** 主题模式: system/dark/light/blue */
    var themeMode: String
        get() = (sp.getString("theme_mode", "system") ?: "system")
            .let { if (it in setOf("system", "light", "dark", "blue")) it else "system" }
        set(value) = sp.edit()
            .putString(
                "theme_mode",
                if (value in setOf("system", "light", "dark", "blue")) value else "system"
            )
            .apply()

    // ========== 跨设备偏好同步 ==========
    /** 记录的设置 updatedAt 时间戳 */
    var settingsUpdatedAt: Long
        get() = sp.getLong("settings_updated_at", 0L)
        set(value) = sp.edit().putLong("settings_updated_at", value).apply()

    /** 随账号同步的 key 及其类型（S=String/I=Int/B=Boolean/L=Long） */
    val syncableKeys: Map<String, Char> = mapOf(
        "server_url" to 'S',          // 服务器地址
        "slideshow_interval" to 'I',
        "slideshow_source" to 'S',
        "slideshow_count" to 'I',
        "slideshow_album" to 'S',
        "slideshow_star_min" to 'I',
        "slideshow_idle" to 'I',
        "gallery_layout" to 'S',
        "gallery_cols_portrait" to 'I',
        "gallery_cols_landscape" to 'I',
        "viewer_scale" to 'S',
        "auto_update_check" to 'B',
        "update_skip_code" to 'I',
        "accent_color" to 'L',
        "theme_mode" to 'S'
    )

    /** 收集当前需要同步的设置快照 */
    fun snapshotSynced(): Map<String, Any?> {
        // LinkedHashMap keeps the iteration order of sp.all. Only keys that were actually written
        // are included, so settings still at their defaults are absent from the snapshot.
        val out = LinkedHashMap<String, Any?>()
        // Values keep the types they were stored with, which matches the type letters applySynced
        // expects when the snapshot comes back.
        for ((k, v) in sp.all) if (k in syncableKeys) out[k] = v
        return out
    }

    /** 把服务器返回的 settings 应用到本地偏好（按类型写入，忽略未知/类型不符的键） */
    fun applySynced(data: Map<String, Any?>) {
        // All incoming values go into one editor, so they are committed together by a single
        // apply.
        val edit = sp.edit()
        for ((k, v) in data) {
            when (syncableKeys[k] ?: continue) {
                'S' -> (v as? String)?.let { edit.putString(k, it) }
                'I' -> (v as? Number)?.let { edit.putInt(k, it.toInt()) }
                'B' -> (v as? Boolean)?.let { edit.putBoolean(k, it) }
                'L' -> (v as? Number)?.let { edit.putLong(k, it.toLong()) }
            }
        }
        // Registered listeners are notified once for each key the apply changes.
        edit.apply()
    }

    /** 监听偏好变更 */
    fun addChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // SharedPreferences does not hold a strong reference to the listener, so the caller must
        // keep one or the listener may stop firing.
        sp.registerOnSharedPreferenceChangeListener(listener)
    }

    fun logout() {
        // Only the token is removed. The username, server URL and all other settings remain
        // stored.
        sp.edit().remove("token").apply()
    }
}
