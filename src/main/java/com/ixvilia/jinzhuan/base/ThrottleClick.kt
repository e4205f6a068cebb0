package com.ixvilia.jinzhuan.base

import android.os.SystemClock
import android.view.View

private const val THROTTLE_INTERVAL_MS = 500L

/**
 * Sets a click listener that runs [block] at most once per 500 ms; a repeat click within that
 * interval is ignored.
 */
fun View.throttleClick(block: View.() -> Unit) {
    var lastClick: Long? = null
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        val last = lastClick
        // Clicks at 1000 and 1400 ms: the second is dropped. One at 1500 ms runs. A dropped click
        // does not move lastClick.
        if (last == null || now - last >= THROTTLE_INTERVAL_MS) {
            lastClick = now
            it.block()
        }
    }
}
