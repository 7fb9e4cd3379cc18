/*
 * Keeps syncable preferences in step with a server record chosen by deviceKey. init registers a
 * listener that restarts a delayed push whenever a synced key changes, so a burst of edits
 * produces one upload of the full synced snapshot. pullAndApply fetches the record, seeds it from
 * local values when none exists, and applies it only when its timestamp is later than
 * settingsUpdatedAt. Pushes and pulls both advance that timestamp, and the applying flag keeps
 * pulled values from being pushed straight back.
 */
package com.bravetra.tv.net

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.bravetra.tv.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Syncs user settings with the server.
 *
 * Push is debounced 2s after any synced pref change. Conflict policy: newest
 * server updated_at wins — a pull only overwrites local values when the server
 * row is newer than the last timestamp this device pushed/applied.
 */
object SettingsSync {
    private const val TAG = "PhotoTV"
    private var appContext: Context? = null
    /**
     * The supervisor job keeps one failed push from cancelling the scope for later pushes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The pending push; each qualifying change cancels and replaces it.
     */
    private var pushJob: Job? = null

    // Suppress echo-push while we are applying a remote snapshot
    @Volatile private var applying = false

    // SharedPreferences holds its listeners weakly, so this field keeps the listener alive.
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    fun init(context: Context) {
        // Later calls return early, so only one listener is ever registered.
        if (appContext != null) return
        appContext = context.applicationContext
        listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (applying) return@OnSharedPreferenceChangeListener
            if (key == null || key !in Prefs.syncableKeys) return@OnSharedPreferenceChangeListener
            if (Prefs.token == null) return@OnSharedPreferenceChangeListener
            // Cancelling during the delay drops the earlier push: changes at 0 s and 1.5 s give a
            // single push at about 3.5 s.
            pushJob?.cancel()
            pushJob = scope.launch {
                delay(2_000)
                runCatching { pushNow() }
                    .onFailure { Log.w(TAG, "SYNC push fail: ${it.message}") }
            }
        }
        Prefs.addChangeListener(listener!!)
    }

    /**
     * Computed on each read: "touch-" or "tv-" plus the model with everything but letters, digits,
     * dot, underscore and hyphen removed, cut to 48 characters, so a model "Box 4K/Pro" on a
     * device without touch gives "tv-Box4KPro". If the feature check fails, the device counts as
     * touch.
     */
    val deviceKey: String
        get() {
            val touchscreen = runCatching {
                appContext!!.packageManager.hasSystemFeature(
                    PackageManager.FEATURE_TOUCHSCREEN
                )
            }.getOrDefault(true)
            val model = Build.MODEL.filter { it.isLetterOrDigit() || it in "._-" }
            return (if (touchscreen) "touch-" else "tv-") + model.take(48)
        }

    suspend fun pushNow(): Boolean {
        if (Prefs.token == null) return false
        // The time is taken before the upload but stored only after it succeeds, so a failed push
        // leaves settingsUpdatedAt unchanged.
        val ts = System.currentTimeMillis()
        return try {
            ApiClient.putTvSettings(deviceKey, Prefs.snapshotSynced(), ts)
            Prefs.settingsUpdatedAt = ts   // our push is now the newest
            Log.d(TAG, "SYNC pushed ${Prefs.syncableKeys.size} keys ts=$ts")
            true
        } catch (e: Exception) {
            Log.w(TAG, "SYNC push error: ${e.message}")
            false
        }
    }

    /** Returns true if remote settings were newer and got applied locally. */
    suspend fun pullAndApply(): Boolean {
        if (Prefs.token == null) return false
        // A thrown error returns false; a null response means no row exists, so local settings are
        // pushed and nothing is applied.
        val resp = try {
            ApiClient.getTvSettings(deviceKey)
        } catch (e: Exception) {
            Log.w(TAG, "SYNC pull error: ${e.message}")
            return false
        } ?: run {
            // No remote row yet: seed it with current local settings
            pushNow()
            return false
        }
        // A missing or non-numeric updated_at counts as 0, which is not later than any
        // non-negative stored timestamp, so that row is ignored.
        val remoteTs = runCatching { resp.get("updated_at").asLong }.getOrDefault(0L)
        val data = resp.getAsJsonObject("data") ?: return false

        if (remoteTs <= Prefs.settingsUpdatedAt) {
            // Remote is not newer than what we already have – nothing to apply
            return false
        }
        val map = HashMap<String, Any?>()
        // All JSON numbers become Double, so 5 arrives as 5.0; other non-boolean primitives are
        // read as strings.
        for ((k, v) in data.entrySet()) {
            map[k] = when {
                v.isJsonNull -> null
                v.asJsonPrimitive.isBoolean -> v.asBoolean
                v.asJsonPrimitive.isNumber -> v.asDouble
                else -> v.asString
            }
        }
        // Set while applying so that preference change callbacks during applySynced return early
        // instead of scheduling a push that would echo the pulled values back.
        applying = true
        try {
            Prefs.applySynced(map)
            // Storing the remote time turns a repeat pull of the same row into a no-op.
            Prefs.settingsUpdatedAt = remoteTs
            ApiClient.syncFromPrefs()
            Log.d(TAG, "SYNC applied remote ts=$remoteTs")
        } finally {
            applying = false
        }
        return true
    }
}
