/*
 * Shows the map in its own activity and takes the focus target from a companion field instead of
 * Intent extras. Prefs and ApiClient are set up the same way MainActivity does before composing.
 * Because the target lives in a static field, only the most recent open call's target survives,
 * and an activity recreated later finds pending already null.
 */
package com.bravetra.tv

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.bravetra.tv.net.ApiClient
import com.bravetra.tv.ui.MapScreen

/**
 * 独立 Activity 展示地图。
 *
 * 聚焦目标（纬度、经度、可选的 photo id）由 [Companion.open] 写入 pending，
 * onCreate 时消费一次后清空。
 */
class MapActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        running = true
        Prefs.init(this)
        ApiClient.syncFromPrefs()
        // Unlike MainActivity, touch devices get no orientation request here, so their default
        // orientation stays in effect.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        // 启动时消费一次 pending，随后清空
        var focusState = pending
        pending = null

        setContent {
            Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF10141C)) {
                MapScreen(
                    focus = focusState,
                    onFocusConsumed = { focusState = null },
                )
            }
        }
    }

    override fun onDestroy() {
        // running is cleared before super.onDestroy, so it already reads false while teardown
        // runs.
        running = false
        super.onDestroy()
    }

    companion object {
        /** 最近一次 open 时填入的聚焦目标，onCreate 消费后清空。 */
        @Volatile private var pending: Triple<Double, Double, Int?>? = null

        /** MapActivity 是否处于 onCreate 与 onDestroy 之间。 */
        @Volatile var running: Boolean = false

        /** 打开地图；lat/lon 都非空时聚焦到该点（可附带 photoId），否则不指定聚焦目标。 */
        fun open(context: Context, lat: Double? = null, lon: Double? = null, photoId: Int? = null) {
            // For example, open(ctx, 48.1, 11.5) stores Triple(48.1, 11.5, null), while open(ctx,
            // lat = 48.1) stores null because lon is missing. The value is written before
            // startActivity so that onCreate can read it.
            pending = if (lat != null && lon != null) Triple(lat, lon, photoId) else null
            context.startActivity(Intent(context, MapActivity::class.java))
        }
    }
}
