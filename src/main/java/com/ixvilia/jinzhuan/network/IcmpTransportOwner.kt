/*
 * Owns at most one ICMP packet transport: it builds the transport with a factory, registers it
 * under a lock unless the owner is closed, and starts it. It drops and closes the transport on a
 * runtime failure or on close. The active-transport field is the single ownership point: close,
 * start and the failure callback each claim the transport under the lock, and only the claimant
 * closes it. A failure is passed to the diagnostic callback at most once, and it is skipped when
 * the owner is already closed.
 */
package com.ixvilia.jinzhuan.network

import com.ixvilia.jinzhuan.network.transport.IcmpPacketTransport
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

internal class IcmpTransportOwner(
    private val transportFactory: () -> IcmpPacketTransport,
    private val onDiagnosticError: (Throwable) -> Unit
) : Closeable {
    private val stateLock = Any()
    private var activeTransport: IcmpPacketTransport? = null
    private val closed = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    private val failureReported = AtomicBoolean(false)

    fun start(onPacket: (ByteArray) -> Unit): IcmpPacketTransport? {
        if (closed.get()) return null
        // start may run once, and a second call throws IllegalStateException. A call after close
        // returns null without marking the owner started.
        check(started.compareAndSet(false, true)) { "ICMP transport owner is already started" }

        // Exceptions and linkage errors from the factory are reported and yield null. Any other
        // throwable propagates.
        val transport = runCatching(transportFactory).getOrElse { failure ->
            if (failure is Exception || failure is LinkageError) {
                reportFailure(failure)
                return null
            }
            throw failure
        }

        val accepted = synchronized(stateLock) {
            if (closed.get()) {
                false
            } else {
                activeTransport = transport
                true
            }
        }
        // close ran between building and registering and found nothing to close, so the new
        // transport is closed here.
        if (!accepted) {
            runCatching(transport::close)
            return null
        }

        // A synchronous start failure takes the same path as an asynchronous one, so the transport
        // is released and reported once.
        runCatching {
            transport.start(onPacket) { failure -> handleRuntimeFailure(transport, failure) }
        }.onFailure { failure ->
            if (failure is Exception || failure is LinkageError) {
                handleRuntimeFailure(transport, failure)
            } else {
                throw failure
            }
        }

        // Returns null if a failure during start already released the transport or close ran
        // meanwhile.
        return synchronized(stateLock) {
            activeTransport?.takeIf { it === transport }
        }
    }

    override fun close() {
        // Only the first close takes effect.
        if (!closed.compareAndSet(false, true)) return
        val transport = synchronized(stateLock) {
            activeTransport.also { activeTransport = null }
        }
        runCatching { transport?.close() }
    }

    private fun handleRuntimeFailure(transport: IcmpPacketTransport, failure: Throwable) {
        val owned = synchronized(stateLock) {
            if (activeTransport !== transport) {
                false
            } else {
                activeTransport = null
                true
            }
        }
        // If close or an earlier failure already took the transport, this failure is neither
        // closed again nor reported.
        if (!owned) return
        runCatching(transport::close)
        reportFailure(failure)
    }

    private fun reportFailure(failure: Throwable) {
        if (closed.get()) return
        if (failureReported.compareAndSet(false, true)) {
            runCatching { onDiagnosticError(failure) }
        }
    }
}
