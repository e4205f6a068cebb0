/*
 * Bridges ICMP packets between Kotlin and a tcpstack engine: a dedicated thread reads packets into
 * `onPacket`, while `send` writes on the caller's thread. `start` builds the engine with a
 * Protector that forwards socket descriptors to the protect callback, then publishes engine and
 * reader together under `stateLock`. `close` takes both back under the same lock, closes the
 * engine, interrupts the reader and joins it for a bounded time. `closed` is checked at each
 * stage, so a close that races a start still frees the new engine, and `onFailure` fires at most
 * once and never after close.
 */
package com.ixvilia.jinzhuan.network.transport

import android.net.VpnService
import java.util.concurrent.atomic.AtomicBoolean
import tcpstack.Protector
import tcpstack.Tcpstack

internal class GoIcmpPacketTransport(
    private val protectSocket: (Int) -> Boolean,
    private val engineFactory: NativeIcmpEngineFactory = DEFAULT_ENGINE_FACTORY,
) : IcmpPacketTransport {
    constructor(vpnService: VpnService) : this({ fd -> vpnService.protect(fd) })

    private val closed = AtomicBoolean(false)
    /**
     * Set by the first reported failure, so later read errors never reach onFailure a second time.
     */
    private val failureDelivered = AtomicBoolean(false)

    @Volatile
    private var engine: NativeIcmpEngine? = null

    @Volatile
    private var readerThread: Thread? = null

    // Single-use: claimed by the first `start` attempt and never released, even if that attempt
    // fails. `close` ends the lifecycle on its own.
    private var startClaimed = false
    /**
     * Guards startClaimed and the engine/readerThread pair so start and close see both change
     * together.
     */
    private val stateLock = Any()

    override fun start(
        onPacket: (ByteArray) -> Unit,
        onFailure: (Throwable) -> Unit,
    ) {
        synchronized(stateLock) {
            if (closed.get()) throw IllegalStateException("ICMP transport is closed")
            if (startClaimed) throw IllegalStateException("ICMP transport is already started")
            startClaimed = true
        }

        // Built outside the lock; if the factory throws, startClaimed stays set, so this instance
        // can never be started again.
        val localEngine =
            engineFactory.create(
                Protector { fd ->
                    if (fd < 0L || fd > Int.MAX_VALUE.toLong()) return@Protector false
                    // Descriptors arrive as Long; negative values or values above Int.MAX_VALUE
                    // are refused before the Int callback, e.g. 3000000000 returns false.
                    protectSocket(fd.toInt())
                },
            )
        val localReader =
            Thread(
                { readLoop(localEngine, onPacket, onFailure) },
                "weak-network-icmp-reader",
            )

        var startFailure: Throwable? = null
        var alreadyClosed = false
        synchronized(stateLock) {
            // close ran while the engine was being built: nothing is published, and the engine is
            // closed below so it is not left open.
            if (closed.get()) {
                alreadyClosed = true
            } else {
                engine = localEngine
                readerThread = localReader
                try {
                    localReader.start()
                } catch (t: Throwable) {
                    // Unpublish so send and close do not touch an engine whose reader never ran.
                    engine = null
                    readerThread = null
                    startFailure = t
                }
            }
        }
        // Engine close happens outside the lock, and its own errors are swallowed so the caller
        // sees only the original start failure.
        if (alreadyClosed || startFailure != null) runCatching { localEngine.close() }
        startFailure?.let { throw it }
    }

    private fun readLoop(
        localEngine: NativeIcmpEngine,
        onPacket: (ByteArray) -> Unit,
        onFailure: (Throwable) -> Unit,
    ) {
        try {
            while (!closed.get()) {
                // close sets `closed` before closing the engine, so the loop exits once the
                // current read returns or throws.
                val packet = localEngine.readPacket()
                // Null or empty reads and packets arriving after close are dropped instead of delivered.
                if (packet == null || packet.isEmpty() || closed.get()) continue
                onPacket(packet)
            }
        } catch (t: Exception) {
            // Only Exception and LinkageError are caught; any other Error ends the reader thread
            // without calling onFailure.
            signalFailure(t, onFailure)
        } catch (t: LinkageError) {
            signalFailure(t, onFailure)
        }
    }

    override fun send(packet: ByteArray): Boolean {
        if (closed.get()) return false
        // Returns false instead of throwing when closed or not yet started; errors from
        // writePacket propagate to the caller.
        val activeEngine = engine ?: return false
        activeEngine.writePacket(packet)
        return true
    }

    override fun close() {
        // compareAndSet lets only the first caller tear down, and setting `closed` before taking
        // the lock makes a concurrent start close its own engine.
        if (!closed.compareAndSet(false, true)) return
        val engineToClose: NativeIcmpEngine?
        val readerToJoin: Thread?
        synchronized(stateLock) {
            engineToClose = engine
            readerToJoin = readerThread
            engine = null
            readerThread = null
        }
        runCatching { engineToClose?.close() }
        readerToJoin?.interrupt()
        // Skips the join when close runs on the reader thread itself (e.g. from onPacket), since
        // it would wait on itself.
        if (readerToJoin != null && readerToJoin !== Thread.currentThread()) {
            // Bounded wait: if the reader is still blocked after 1500 ms, close returns anyway.
            runCatching { readerToJoin.join(READER_JOIN_TIMEOUT_MS) }
        }
    }

    private fun signalFailure(
        t: Throwable,
        onFailure: (Throwable) -> Unit,
    ) {
        // Errors caused by closing the engine under the reader are not reported as failures.
        if (closed.get()) return
        if (failureDelivered.compareAndSet(false, true)) onFailure(t)
    }

    companion object {
        private const val READER_JOIN_TIMEOUT_MS: Long = 1_500
        private val DEFAULT_ENGINE_FACTORY =
            NativeIcmpEngineFactory { protector ->
                GoMobileIcmpEngine(Tcpstack.newIcmpEngine(protector))
            }
    }
}
