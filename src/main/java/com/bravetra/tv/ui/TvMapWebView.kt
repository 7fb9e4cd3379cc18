/*
 * A WebView whose key dispatch can be taken over by its owner.
 */
package com.bravetra.tv.ui

import android.content.Context
import android.view.KeyEvent
import android.webkit.WebView

// 按键先交给 onKey 处理；未设置 onKey 时按 WebView 默认方式分发。
internal class TvMapWebView(context: Context) : WebView(context) {
    var onKey: ((KeyEvent) -> Boolean)? = null
    /**
     * When onKey is set, its result replaces WebView dispatch entirely, even when it returns
     * false.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = onKey?.invoke(event) ?: super.dispatchKeyEvent(event)
}
