package com.bravetra.tv.ui

    private class ItemSpan(private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan, private val items: List<Any?>) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
        /**
         * The index is resolved to its item and the span scope is passed on unchanged, so span
         * only ever sees items; an out-of-range index throws before span runs.
         */
        override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, index: Int): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[index])
    }
