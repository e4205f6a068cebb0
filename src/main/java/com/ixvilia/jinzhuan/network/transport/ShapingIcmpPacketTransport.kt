/*
 * Wraps another ICMP transport and delays or drops packets in both directions according to a
 * PacketShaper. Packets arriving from the delegate and packets passed to send both go through
 * enqueue. It asks the shaper for a plan, holds one of that direction's slots and schedules
 * delivery on that direction's single thread after the planned delay. Packets discarded along the
 * way, including those still queued at close, are reported through onDropped. Only the first
 * failure reaches the callback given to start.
 */
package com.ixvilia.jinzhuan.network.transport

import com.ixvilia.jinzhuan.network.shaping.PacketShaper
import com.ixvilia.jinzhuan.network.shaping.ShapeResult
import com.ixvilia.jinzhuan.network.shaping.ShapingPlan
import com.ixvilia.jinzhuan.network.shaping.TrafficDirection
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class ShapingIcmpPacketTransport(
    private val delegate: IcmpPacketTransport,
    private val shaper: PacketShaper,
    private val onDropped: () -> Unit
) : IcmpPacketTransport {
    private companion object {
        /**
         * Cap on packets waiting per direction: with 256 scheduled and unfinished, the next packet
         * in that direction is dropped at once instead of queued.
         */
        const val MAX_PENDING_PACKETS = 256

        /**
         * One daemon thread per direction, so forward calls in a direction never overlap and do
         * not keep the process alive; a shorter planned delay can still let a later packet
         * overtake an earlier one.
         */
        fun executor(name: String): ScheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(1) { runnable ->
            Thread(runnable, name).apply { isDaemon = true }
        }.apply {
            // Cancelled tasks leave the queue, and delayed tasks neither run nor repeat once the
            // executor is shut down.
            removeOnCancelPolicy = true
            executeExistingDelayedTasksAfterShutdownPolicy = false
            continueExistingPeriodicTasksAfterShutdownPolicy = false
        }
    }

    /**
     * Set in start and read on the delegate's and executors' threads, hence volatile; while null,
     * failures are swallowed.
     */
    @Volatile private var failureCallback: ((Throwable) -> Unit)? = null
    private val closed = AtomicBoolean(false)
    private val failureDelivered = AtomicBoolean(false)
    private val upSlots = Semaphore(MAX_PENDING_PACKETS)
    private val downSlots = Semaphore(MAX_PENDING_PACKETS)
    private val upExecutor = executor("weak-network-icmp-up")
    private val downExecutor = executor("weak-network-icmp-down")

    override fun start(
        onPacket: (ByteArray) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // Stored before the delegate starts, so a failure it reports during start already reaches
        // the caller.
        failureCallback = onFailure
        delegate.start(
            onPacket = { packet ->
                enqueue(packet, TrafficDirection.DOWN, downExecutor, downSlots, onPacket)
            },
            onFailure = ::signalFailure
        )
    }

    override fun send(packet: ByteArray): Boolean {
        // True means only that the packet was handed to shaping, where it may still be dropped;
        // false comes only after close.
        if (closed.get()) return false
        enqueue(packet, TrafficDirection.UP, upExecutor, upSlots) { outgoing ->
            if (!delegate.send(outgoing)) {
                signalFailure(IllegalStateException("ICMP transport unavailable"))
            }
        }
        return true
    }

    private fun enqueue(
        packet: ByteArray,
        direction: TrafficDirection,
        executor: ScheduledThreadPoolExecutor,
        slots: Semaphore,
        forward: (ByteArray) -> Unit
    ) {
        if (closed.get()) {
            onDropped()
            return
        }
        // Only a Forward plan carries a delay and takes a slot; Drop and Cancelled discard the
        // packet straight away.
        when (val plan = shaper.plan(direction)) {
            is ShapingPlan.Forward -> {
                if (!slots.tryAcquire()) {
                    onDropped()
                    return
                }
                // The slot is held until the task finishes, whatever its outcome, through the
                // finally below.
                try {
                    executor.schedule(
                        {
                            try {
                                // When the delay expires the shaper decides again, given the plan
                                // and the packet size.
                                when (shaper.completeScheduled(plan, packet.size)) {
                                    ShapeResult.Forward -> {
                                        // close may have run during the delay, in which case the
                                        // packet is counted as dropped rather than sent.
                                        if (!closed.get()) forward(packet) else onDropped()
                                    }
                                    ShapeResult.Cancelled, ShapeResult.Drop -> onDropped()
                                }
                            } catch (error: Exception) {
                                // A throwing shaper or forward loses the packet and fails the
                                // transport, at most once.
                                onDropped()
                                signalFailure(error)
                            } catch (error: LinkageError) {
                                onDropped()
                                signalFailure(error)
                            } finally {
                                slots.release()
                            }
                        },
                        plan.delayMs.toLong(),
                        TimeUnit.MILLISECONDS
                    )
                } catch (error: RejectedExecutionException) {
                    // Scheduling was refused, normally because close shut the executor down, so no
                    // task will release the slot and it is returned here.
                    slots.release()
                    onDropped()
                }
            }
            ShapingPlan.Drop, ShapingPlan.Cancelled -> onDropped()
        }
    }

    override fun close() {
        // Only the first call proceeds; shutdownNow returns tasks that never started, so with 3 up
        // and 2 down still queued, onDropped fires 5 times before the delegate closes.
        if (!closed.compareAndSet(false, true)) return
        // Every packet still waiting in a queue counts as dropped.
        repeat(upExecutor.shutdownNow().size + downExecutor.shutdownNow().size) { onDropped() }
        delegate.close()
    }

    /**
     * Delivers at most one failure and none after close, so errors from both directions report
     * only the first.
     */
    internal fun signalFailure(failure: Throwable) {
        if (!closed.get() && failureDelivered.compareAndSet(false, true)) {
            failureCallback?.invoke(failure)
        }
    }
}
