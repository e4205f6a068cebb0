/*
 * Bridges TCP packets between Kotlin and a tcpstack engine: a dedicated thread reads packets into
 * `onPacket`, while `send` writes on the caller's thread. `start` claims the instance, builds the
 * engine with a Protector that forwards descriptors to the protect callback, and publishes engine
 * and reader together under `stateLock`. Unlike the ICMP transport, a failed start releases its
 * claim so start may be retried, and `send` throws instead of returning false. `close` is one-way:
 * it takes engine and reader under the lock, closes the engine, interrupts the reader and joins it
 * for a bounded time, and `onFailure` fires at most once and never after close.
 */
package com.ixvilia.jinzhuan.network.transport

import android.net.VpnService
import java.util.concurrent.atomic.AtomicBoolean
import tcpstack.Protector
import tcpstack.Tcpstack

internal class GoTcpPacketTransport(
    private val protectSocket: (Int) -> Boolean,
    private val engineFactory: NativeTcpEngineFactory = DEFAULT_ENGINE_FACTORY,
) : TcpPacketTransport {
    constructor(vpnService: VpnService) : this({ fd -> vpnService.protect(fd) })

    private val closed = AtomicBoolean(false)
    /**
     * First failure wins; later read errors are dropped so onFailure runs at most once.
     */
    private val failureDelivered = AtomicBoolean(false)

    @Volatile
    private var engine: NativeTcpEngine? = null

    @Volatile
    private var readerThread: Thread? = null

    // Claimed at the beginning of `start`. Released again when creating the engine or starting
    // the reader fails, unless the transport has been closed in the meantime.
    private var startClaimed = false
    /**
     * Guards startClaimed and the engine/readerThread pair so start and close observe them
     * atomically.
     */
    private val stateLock = Any()

    override fun start(
        onPacket: (ByteArray) -> Unit,
        onFailure: (Throwable) -> Unit,
    ) {
        synchronized(stateLock) {
            if (closed.get()) {
                throw IllegalStateException("TCP transport is closed")
            }
            if (startClaimed) {
                throw IllegalStateException("TCP transport is already started")
            }
            startClaimed = true
        }

        val localEngine: NativeTcpEngine
        // Engine creation happens outside the lock; on failure the claim is released so a later
        // start can retry.
        try {
            localEngine =
                engineFactory.create(
                    Protector { fd ->
                        if (fd < 0L || fd > Int.MAX_VALUE.toLong()) return@Protector false
                        // Descriptors arrive as Long; negative values or values above
                        // Int.MAX_VALUE are refused, e.g. -1 returns false without calling
                        // protectSocket.
                        protectSocket(fd.toInt())
                    },
                )
        } catch (t: Throwable) {
            synchronized(stateLock) {
                // After close the claim is kept, so a retry still fails with "closed" rather than
                // starting.
                if (!closed.get()) startClaimed = false
            }
            throw t
        }
        val localReader =
            Thread(
                { readLoop(localEngine, onPacket, onFailure) },
                "weak-network-tcp-reader",
            )

        var startFailure: Throwable? = null
        var alreadyClosed = false
        synchronized(stateLock) {
            // close ran while the engine was being built: nothing is published and the engine is
            // closed below.
            if (closed.get()) {
                alreadyClosed = true
            } else {
                engine = localEngine
                readerThread = localReader
                try {
                    localReader.start()
                } catch (t: Throwable) {
                    engine = null
                    readerThread = null
                    // Unpublish and release the claim so send fails and start can be retried on
                    // this instance.
                    startClaimed = false
                    startFailure = t
                }
            }
        }
        // Engine close errors are swallowed so the caller sees the original start failure, not a
        // secondary one.
        if (alreadyClosed || startFailure != null) runCatching { localEngine.close() }
        startFailure?.let { throw it }
    }

    private fun readLoop(
        localEngine: NativeTcpEngine,
        onPacket: (ByteArray) -> Unit,
        onFailure: (Throwable) -> Unit,
    ) {
        try {
            while (!closed.get()) {
                // close sets `closed` before closing the engine, so the loop ends once the current
                // read returns or throws.
                val packet = localEngine.readPacket()
                // Null or empty reads and packets arriving after close are dropped instead of delivered.
                if (packet == null || packet.isEmpty() || closed.get()) continue
                onPacket(packet)
            }
        } catch (t: Exception) {
            // Exceptions arriving after close are treated as shutdown noise and never reported.
            if (!closed.get() && failureDelivered.compareAndSet(false, true)) {
                onFailure(t)
            }
        } catch (t: LinkageError) {
            if (!closed.get() && failureDelivered.compareAndSet(false, true)) {
                onFailure(t)
            }
        }
    }

    override fun send(packet: ByteArray) {
        // Throws rather than returning false, so callers must handle IllegalStateException both
        // after close and before start.
        if (closed.get()) throw IllegalStateException("TCP transport is closed")
        val activeEngine =
            engine ?: throw IllegalStateException("TCP transport is not started")
        activeEngine.writePacket(packet)
    }

    override fun close() {
        // compareAndSet lets only the first caller tear down; setting `closed` first makes a
        // racing start close its own engine.
        if (!closed.compareAndSet(false, true)) return
        val engineToClose: NativeTcpEngine?
        val readerToJoin: Thread?
        synchronized(stateLock) {
            engineToClose = engine
            readerToJoin = readerThread
            engine = null
            readerThread = null
        }
        runCatching { engineToClose?.close() }
        readerToJoin?.interrupt()
        // Skips the join when called from the reader thread itself, e.g. inside onPacket, which
        // would otherwise wait on itself.
        if (readerToJoin != null && readerToJoin !== Thread.currentThread()) {
            runCatching { readerToJoin.join(READER_JOIN_TIMEOUT_MS) }
        }
    }

    companion object {
        /**
         * Upper bound close waits for the reader; after 1500 ms it returns even if the reader is
         * still blocked.
         */
        private const val READER_JOIN_TIMEOUT_MS: Long = 1_500
        private val DEFAULT_ENGINE_FACTORY =
            NativeTcpEngineFactory { protector ->
                GoMobileTcpEngine(Tcpstack.newEngine(protector))
            }
    }
}
