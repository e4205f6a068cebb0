/*
 * Counts in-flight tun writes so that a stopping engine can wait briefly for them and still count
 * those that landed. write refuses new work after stopAccepting, runs the operation and lets it
 * report delivery through a callback. awaitDrained waits until the in-flight count reaches zero or
 * its deadline passes. It then closes recording, so later deliveries are not counted.
 */
package com.ixvilia.jinzhuan.network

internal class PacketOutputTracker(
    private val drainTimeoutNanos: Long = DEFAULT_DRAIN_TIMEOUT_NANOS,
    private val onDelivered: (Int) -> Unit
) {
    private val lock = Object()
    private var accepting = true
    private var inFlight = 0
    private var recordingClosed = false

    fun write(packetSize: Int, operation: (() -> Unit) -> Boolean): Boolean {
        synchronized(lock) {
            // recordingClosed also refuses writes, so a write after awaitDrained is refused even
            // without stopAccepting.
            if (!accepting || recordingClosed) return false
            inFlight += 1
        }

        var delivered = false
        return try {
            // The delivered flag makes repeated callback calls count once. onDelivered runs while
            // holding the lock.
            operation {
                synchronized(lock) {
                    if (!delivered && !recordingClosed) {
                        delivered = true
                        onDelivered(packetSize)
                    }
                }
            }
        } finally {
            // Decrements even when the operation throws, so awaitDrained is not left waiting on a
            // failed write.
            synchronized(lock) {
                inFlight -= 1
                lock.notifyAll()
            }
        }
    }

    fun stopAccepting() {
        synchronized(lock) { accepting = false }
    }

    fun awaitDrained() {
        synchronized(lock) {
            val deadline = System.nanoTime() + drainTimeoutNanos
            // Stops waiting at the deadline (250 ms by default), or on an interrupt, even if writes
            // remain.
            while (inFlight > 0) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) break
                val failure = runCatching {
                    // wait takes milliseconds plus extra nanoseconds: 1_500_000 ns remaining gives
                    // 1 ms and 500000 ns.
                    lock.wait(
                        remaining / 1_000_000L,
                        (remaining % 1_000_000L).toInt()
                    )
                }.exceptionOrNull()
                // An interrupt ends the wait and stays set for the caller.
                if (failure is InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
            }
            recordingClosed = true
        }
    }

    private companion object {
        const val DEFAULT_DRAIN_TIMEOUT_NANOS = 250_000_000L
    }
}
