package com.ixvilia.jinzhuan.base

import android.os.SystemClock
import android.view.View

/**
 * Sets a click listener that runs [block] at most once per [interval] ms; a repeat click within
 * the interval is ignored.
 */
fun View.throttleClick(interval: Long = 500, block: View.() -> Unit) {
    var lastClick: Long? = null
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        val last = lastClick
        if (last == null || now - last >= interval) {
            lastClick = now
            it.block()
        }
    }
}
