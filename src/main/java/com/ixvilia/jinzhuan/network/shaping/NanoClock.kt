/*
 * Injectable monotonic nanosecond clock; SYSTEM reads System.nanoTime.
 */
package com.ixvilia.jinzhuan.network.shaping

fun interface NanoClock {
    fun nanoTime(): Long

    companion object {
        val SYSTEM = NanoClock { System.nanoTime() }
    }
}
