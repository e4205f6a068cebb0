/*
 * Sums up and down latency samples under one lock and, on each snapshot, turns each side into an
 * integer average, falling back to a caller value for a side with no samples, then clears the
 * window.
 */
package com.ixvilia.jinzhuan.network

/** Accumulates latency samples and exposes one averaged snapshot per window. */
internal class DelayWindowAverager {
    private var upTotal = 0L
    private var upCount = 0L
    private var downTotal = 0L
    private var downCount = 0L

    @Synchronized
    fun record(upDelayMs: Int?, downDelayMs: Int?) {
        // Null and negative delays are skipped, so they count toward neither the total nor the
        // sample count.
        if (upDelayMs != null && upDelayMs >= 0) {
            upTotal += upDelayMs
            upCount += 1
        }
        if (downDelayMs != null && downDelayMs >= 0) {
            downTotal += downDelayMs
            downCount += 1
        }
    }

    @Synchronized
    fun snapshotAndReset(fallbackUpDelayMs: Int, fallbackDownDelayMs: Int): DelayWindowSnapshot {
        val snapshot = DelayWindowSnapshot(
            upDelayMs = averageOrFallback(upTotal, upCount, fallbackUpDelayMs),
            downDelayMs = averageOrFallback(downTotal, downCount, fallbackDownDelayMs)
        )
        reset()
        return snapshot
    }

    @Synchronized
    fun reset() {
        upTotal = 0
        upCount = 0
        downTotal = 0
        downCount = 0
    }

    private fun averageOrFallback(total: Long, count: Long, fallback: Int): Int {
        // Integer division truncates: samples 10 and 11 give 21 / 2 = 10. With no samples, a
        // fallback of -5 becomes 0.
        return if (count == 0L) fallback.coerceAtLeast(0) else (total / count).toInt()
    }
}
