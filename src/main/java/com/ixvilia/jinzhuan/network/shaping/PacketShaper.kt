/*
 * Emulates an impaired link for each direction: plan decides whether to cancel, drop the packet at
 * random or by a repeating cycle, or forward it with a jittered delay, and completeScheduled then
 * paces the packet to the configured bandwidth. shape runs both steps and sleeps out the delay
 * itself. completeScheduled never waits out plan.delayMs, so a caller that uses plan directly must
 * wait it out. Up and down keep separate state and locks, and cancel sets a flag that is checked
 * around every wait.
 */
package com.ixvilia.jinzhuan.network.shaping

import com.ixvilia.jinzhuan.network.TrafficPolicy

class PacketShaper(
    private val policy: TrafficPolicy,
    private val clock: NanoClock = NanoClock.SYSTEM,
    private val sleeper: InterruptibleSleeper = InterruptibleSleeper.THREAD,
    private val random: RandomSource = RandomSource.DEFAULT,
    private val onDelayApplied: (TrafficDirection, Int) -> Unit = { _, _ -> }
) {
    // Written by cancel from any thread and read without locks, so volatile makes the change
    // visible at once.
    @Volatile
    private var cancelled = false

    // The loss cycle for each direction is measured from when the shaper was constructed.
    private val upState = DirectionState(clock.nanoTime())
    private val downState = DirectionState(clock.nanoTime())

    // Blocks the caller for the sampled delay and then for pacing; an interrupted sleep ends as
    // Cancelled.
    fun shape(bytes: Int, direction: TrafficDirection): ShapeResult {
        return when (val plan = plan(direction)) {
            is ShapingPlan.Forward -> {
                if (plan.delayMs > 0) {
                    if (!sleeper.sleepNanos(plan.delayMs * NANOS_PER_MS)) {
                        return ShapeResult.Cancelled
                    }
                }
                completeScheduled(plan, bytes)
            }
            ShapingPlan.Drop -> ShapeResult.Drop
            ShapingPlan.Cancelled -> ShapeResult.Cancelled
        }
    }

    fun plan(direction: TrafficDirection): ShapingPlan {
        val state = if (direction == TrafficDirection.UP) upState else downState
        synchronized(state.lossLock) {
            if (cancelled) {
                return ShapingPlan.Cancelled
            }
            if (shouldDrop(state, direction)) {
                return ShapingPlan.Drop
            }
            return ShapingPlan.Forward(direction, sampledDelay(direction))
        }
    }

    // Each packet starts no earlier than the computed end of the previous one, so concurrent
    // callers queue on paceLock and sleep in turn.
    fun completeScheduled(plan: ShapingPlan.Forward, bytes: Int): ShapeResult {
        if (cancelled) {
            return ShapeResult.Cancelled
        }
        onDelayApplied(plan.direction, plan.delayMs)

        val bandwidthKbps = bandwidth(plan.direction)
        // Zero or negative bandwidth means unlimited, and empty packets take no link time.
        if (bandwidthKbps <= 0 || bytes <= 0) {
            return ShapeResult.Forward
        }

        val state = if (plan.direction == TrafficDirection.UP) upState else downState
        synchronized(state.paceLock) {
            if (cancelled) {
                return ShapeResult.Cancelled
            }
            val now = clock.nanoTime()
            // After idle time nextSendAtNanos lies in the past, so the packet goes at once and no
            // credit builds up.
            val scheduledAt = maxOf(now, state.nextSendAtNanos)
            if (scheduledAt > now) {
                if (!sleeper.sleepNanos(scheduledAt - now)) {
                    return ShapeResult.Cancelled
                }
            }
            // Checked again after sleeping, so a cancel that arrives during the wait prevents
            // forwarding.
            if (cancelled) {
                return ShapeResult.Cancelled
            }
            // Time the packet occupies the link at the configured rate (1 kbps is one bit per ms),
            // at least 1 ns.
            val transmitNanos = (bytes * BITS_PER_BYTE * NANOS_PER_MS / bandwidthKbps)
                .coerceAtLeast(1L)
            // Example: 1500 bytes at 1000 kbps gives 1500*8*1,000,000/1000 = 12,000,000 ns, so the
            // next packet starts 12 ms after this one.
            state.nextSendAtNanos = scheduledAt + transmitNanos
        }
        return ShapeResult.Forward
    }

    // Nothing resets the flag, so every later call returns Cancelled.
    fun cancel() {
        cancelled = true
    }

    private fun shouldDrop(state: DirectionState, direction: TrafficDirection): Boolean {
        val randomLoss = if (direction == TrafficDirection.UP) {
            policy.upRandomLossPercent
        } else {
            policy.downRandomLossPercent
        }
        // nextInt(100) yields 0..99, so a value of 30 drops about 30 percent of packets, and 100
        // or more drops every packet.
        if (randomLoss > 0 && random.nextInt(100) < randomLoss) {
            return true
        }

        val passMs = if (direction == TrafficDirection.UP) {
            policy.upContinuousLossMs
        } else {
            policy.downContinuousLossMs
        }
        val dropMs = if (direction == TrafficDirection.UP) {
            policy.upContinuousLossPacket
        } else {
            policy.downContinuousLossPacket
        }
        // A non-positive drop length disables continuous loss; a non-positive pass length with a
        // positive drop length drops everything.
        if (dropMs <= 0) {
            return false
        }
        if (passMs <= 0) {
            return true
        }

        // Repeating cycle of (dropMs + passMs) ms; packets are kept during the first passMs of it.
        val elapsedMs = ((clock.nanoTime() - state.lossCycleStartedAtNanos) / NANOS_PER_MS)
            .coerceAtLeast(0L)
        val cycleMs = dropMs + passMs.toLong()
        // Example: passMs 200, dropMs 800 gives a 1000 ms cycle; elapsed 150 keeps, elapsed 500
        // drops.
        return elapsedMs % cycleMs >= passMs
    }

    // Draws the jitter uniformly from -jitter to +jitter inclusive and clamps the total delay at
    // zero.
    private fun sampledDelay(direction: TrafficDirection): Int {
        val baseDelay = if (direction == TrafficDirection.UP) {
            policy.upDelayMs
        } else {
            policy.downDelayMs
        }
        val jitter = if (direction == TrafficDirection.UP) {
            policy.upJitterMs
        } else {
            policy.downJitterMs
        }
        val sampledJitter = if (jitter <= 0) {
            0
        } else {
            // Example: jitter 20 gives nextInt(41) in 0..40, minus 20, so -20..20; with a base of
            // 10 ms, a draw of -20 clamps to 0.
            random.nextInt(jitter * 2 + 1) - jitter
        }
        return (baseDelay + sampledJitter).coerceAtLeast(0)
    }

    private fun bandwidth(direction: TrafficDirection): Int {
        return if (direction == TrafficDirection.UP) {
            policy.upBandwidthKbps
        } else {
            policy.downBandwidthKbps
        }
    }

    // Separate locks let a drop decision go ahead while another packet sleeps in pacing.
    private class DirectionState(
        val lossCycleStartedAtNanos: Long,
        var nextSendAtNanos: Long = 0L,
        val lossLock: Any = Any(),
        val paceLock: Any = Any()
    )

    companion object {
        private const val NANOS_PER_MS = 1_000_000L
        private const val BITS_PER_BYTE = 8L
    }
}
