/*
 * Wraps a TCP packet transport and delays or drops packets in both directions according to a
 * PacketShaper. It allows up to 256 pending packets per direction, each direction on its own
 * single daemon thread. The flow matches the ICMP wrapper, but fewer losses are counted: onDropped
 * fires only for Drop plans, full queues, and scheduling refused while the transport is open.
 * Cancellation, close and errors discard packets silently. Because send returns nothing, a refused
 * packet surfaces only as an exception from the delegate, which reaches the one-shot failure
 * callback.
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

internal class ShapingTcpPacketTransport(
    private val delegate: TcpPacketTransport,
    private val shaper: PacketShaper,
    private val onDropped: () -> Unit
) : TcpPacketTransport {
    private companion object {
        const val MAX_PENDING_PACKETS = 256

        fun executor(name: String): ScheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(1) { runnable ->
            Thread(runnable, name).apply { isDaemon = true }
        }.apply {
            removeOnCancelPolicy = true
            executeExistingDelayedTasksAfterShutdownPolicy = false
            continueExistingPeriodicTasksAfterShutdownPolicy = false
        }
    }

    @Volatile private var failureCallback: ((Throwable) -> Unit)? = null
    private val closed = AtomicBoolean(false)
    private val failureDelivered = AtomicBoolean(false)
    private val upSlots = Semaphore(MAX_PENDING_PACKETS)
    private val downSlots = Semaphore(MAX_PENDING_PACKETS)
    private val upExecutor = executor("weak-network-tcp-up")
    private val downExecutor = executor("weak-network-tcp-down")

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

    /**
     * Returns before the packet leaves; delegate.send runs later on the up thread, once the delay
     * has passed.
     */
    override fun send(packet: ByteArray) {
        enqueue(
            packet = packet,
            direction = TrafficDirection.UP,
            executor = upExecutor,
            slots = upSlots,
            forward = delegate::send
        )
    }

    private fun enqueue(
        packet: ByteArray,
        direction: TrafficDirection,
        executor: ScheduledThreadPoolExecutor,
        slots: Semaphore,
        forward: (ByteArray) -> Unit
    ) {
        // After close, new packets vanish without being counted as dropped.
        if (closed.get()) return
        when (val plan = shaper.plan(direction)) {
            is ShapingPlan.Forward -> {
                if (!slots.tryAcquire()) {
                    onDropped()
                    return
                }
                try {
                    executor.schedule(
                        {
                            try {
                                // A Drop or Cancelled result, or a close during the delay,
                                // discards the packet without calling onDropped.
                                if (shaper.completeScheduled(plan, packet.size) == ShapeResult.Forward && !closed.get()) {
                                    forward(packet)
                                }
                            } catch (error: Exception) {
                                // Errors from the shaper or delegate.send fail the transport once;
                                // the packet is not counted.
                                signalFailure(error)
                            } catch (error: LinkageError) {
                                signalFailure(error)
                            } finally {
                                // Returning the slot here frees room for the next packet whatever
                                // the outcome.
                                slots.release()
                            }
                        },
                        plan.delayMs.toLong(),
                        TimeUnit.MILLISECONDS
                    )
                } catch (error: RejectedExecutionException) {
                    // A refusal caused by close is expected and not counted, but the slot is still
                    // returned.
                    slots.release()
                    if (!closed.get()) onDropped()
                }
            }
            ShapingPlan.Drop -> onDropped()
            // A cancelled plan is neither sent nor counted.
            ShapingPlan.Cancelled -> Unit
        }
    }

    override fun close() {
        // Only the first call proceeds; the shaper is cancelled before both executors stop, and
        // their queued tasks are discarded without being counted.
        if (!closed.compareAndSet(false, true)) return
        shaper.cancel()
        upExecutor.shutdownNow()
        downExecutor.shutdownNow()
        delegate.close()
    }

    /**
     * Delivers at most one failure and none after close.
     */
    internal fun signalFailure(failure: Throwable) {
        if (!closed.get() && failureDelivered.compareAndSet(false, true)) {
            failureCallback?.invoke(failure)
        }
    }
}
