/*
 * Sleeps for a nanosecond duration and returns false, instead of throwing, when the sleep is
 * interrupted.
 */
package com.ixvilia.jinzhuan.network.shaping

fun interface InterruptibleSleeper {
    fun sleepNanos(durationNanos: Long): Boolean

    companion object {
        val THREAD = InterruptibleSleeper { durationNanos ->
            try {
                Thread.sleep(durationNanos / 1_000_000, (durationNanos % 1_000_000).toInt())
                true
            } catch (exception: InterruptedException) {
                // Restores the interrupt flag so callers further up still see the interruption.
                Thread.currentThread().interrupt()
                false
            }
        }
    }
}
