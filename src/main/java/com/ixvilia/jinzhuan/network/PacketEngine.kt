/*
 * Runs a VPN packet loop on the calling thread: it reads IP packets from the tun descriptor,
 * counts them and optionally captures them. It hands each packet to a dispatcher that routes TCP
 * and ICMP to shaped transports and UDP to a per-datagram forwarding socket. Replies reach the tun
 * through one synchronized writer and an output tracker that counts delivered packets.
 * stopAndSnapshot, the finally block of run and signalFatalFailure all stop work by clearing the
 * running flag and closing resources. They find those resources through the active fields.
 * Counters are atomics, and statsLock makes stopping and counting agree on the running flag.
 */
package com.ixvilia.jinzhuan.network

import android.net.VpnService
import com.ixvilia.jinzhuan.network.shaping.PacketShaper
import com.ixvilia.jinzhuan.network.shaping.ShapeResult
import com.ixvilia.jinzhuan.network.shaping.TrafficDirection
import com.ixvilia.jinzhuan.network.transport.DispatchResult
import com.ixvilia.jinzhuan.network.transport.GoIcmpPacketTransport
import com.ixvilia.jinzhuan.network.transport.GoTcpPacketTransport
import com.ixvilia.jinzhuan.network.transport.IcmpPacketTransport
import com.ixvilia.jinzhuan.network.transport.IpPacket
import com.ixvilia.jinzhuan.network.transport.IpPacketParseResult
import com.ixvilia.jinzhuan.network.transport.IpPacketParser
import com.ixvilia.jinzhuan.network.transport.IpProtocol
import com.ixvilia.jinzhuan.network.transport.ShapingIcmpPacketTransport
import com.ixvilia.jinzhuan.network.transport.ShapingTcpPacketTransport
import com.ixvilia.jinzhuan.network.transport.TcpPacketTransport
import com.ixvilia.jinzhuan.network.transport.TunPacketDispatcher
import com.ixvilia.jinzhuan.network.transport.UdpPacketCodec
import com.ixvilia.jinzhuan.storage.pcap.PacketCaptureSink
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Closes the transport before rethrowing when start throws an exception or linkage error. Other
 * throwables are rethrown without the close.
 */
@Throws(IOException::class)
internal fun startOwnedTcpTransport(
    transport: TcpPacketTransport,
    onPacket: (ByteArray) -> Unit,
    onFailure: (Throwable) -> Unit
) {
    transport.runCatching {
        start(onPacket, onFailure)
    }.onFailure { failure ->
        if (failure is Exception || failure is LinkageError) {
            transport.close()
        }
        throw failure
    }
}


class PacketEngine(
    private val service: VpnService,
    private val tun: FileDescriptor,
    private val policy: TrafficPolicy,
    private val pcap: PacketCaptureSink,
    private val onStats: (PacketEngineStats) -> Unit,
    private val onDelaySample: (upMs: Int?, downMs: Int?) -> Unit,
    private val onDiagnosticError: (PacketEngineDiagnosticError) -> Unit = {},
    private val onStarted: () -> Unit = {},
    private val onFinished: (Throwable?) -> Unit = {}
) {
    // Cleared by stop, by signalFatalFailure and at the end of run. The loop, the writer and the
    // counters all read it.
    @Volatile private var running = true
    // The active fields publish resources opened inside run, so other threads can close them and
    // unblock the worker.
    @Volatile private var activeInput: FileInputStream? = null
    @Volatile private var activeOutput: FileOutputStream? = null
    @Volatile private var activeSocket: DatagramSocket? = null
    @Volatile private var activeTcpTransport: TcpPacketTransport? = null
    @Volatile private var activeIcmpOwner: IcmpTransportOwner? = null
    @Volatile private var workerThread: Thread? = null
    // Holds only the first failure passed to signalFatalFailure. run hands it to onFinished in
    // preference to its own caught cause.
    private val fatalFailure = AtomicReference<Throwable?>(null)
    private val inPackets = AtomicLong()
    private val outPackets = AtomicLong()
    private val inBytes = AtomicLong()
    private val outBytes = AtomicLong()
    private val dropped = AtomicLong()
    // nanoTime of the last onStats call, used to throttle reports to one per interval.
    private val lastStatsReportAt = AtomicLong()
    // Protocol labels recorded by recordDropped, deduplicated by the set.
    private val unsupported: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val statsLock = Any()
    // Down counters rise only when TunWriter reports that a packet was written to the tun.
    private val outputTracker = PacketOutputTracker { bytes ->
        outPackets.incrementAndGet()
        outBytes.addAndGet(bytes.toLong())
    }

    fun stop() {
        stopAndSnapshot()
    }

    // Order matters here. running is cleared under statsLock while the active resources are read,
    // so no counter update or socket registration that checks running under that lock can slip in
    // afterwards. The tracker then refuses new writes. The resources are closed to unblock reads
    // and receives, and the worker is interrupted. Only then does the method wait up to the drain
    // timeout for in-flight writes, after which late deliveries are no longer counted.
    fun stopAndSnapshot(): PacketEngineStats {
        val socket: DatagramSocket?
        val input: FileInputStream?
        val output: FileOutputStream?
        val tcp: TcpPacketTransport?
        val icmp: IcmpTransportOwner?
        synchronized(statsLock) {
            running = false
            socket = activeSocket
            input = activeInput
            output = activeOutput
            tcp = activeTcpTransport
            icmp = activeIcmpOwner
        }
        outputTracker.stopAccepting()
        socket?.close()
        tcp?.close()
        icmp?.close()
        runCatching { input?.close() }
        runCatching { output?.close() }
        workerThread?.interrupt()
        outputTracker.awaitDrained()
        return synchronized(statsLock) { snapshotStatsLocked() }
    }

    fun run() {
        workerThread = Thread.currentThread()
        // The buffer is reused across reads, so each packet is copied out before dispatch.
        val buffer = ByteArray(32767)
        // TCP, ICMP and UDP share one shaper. Each delay callback reports a sample for one
        // direction with null for the other.
        val shaper = PacketShaper(policy = policy, onDelayApplied = { direction, delayMs ->
            if (direction == TrafficDirection.UP) {
                onDelaySample(delayMs, null)
            } else {
                onDelaySample(null, delayMs)
            }
        })
        var fatalCause: Throwable? = null
        var input: FileInputStream? = null
        var output: FileOutputStream? = null
        var tcpTransport: TcpPacketTransport? = null
        var icmpOwner: IcmpTransportOwner? = null
        var icmpTransport: IcmpPacketTransport? = null
        try {
            input = FileInputStream(tun)
            output = FileOutputStream(tun)
            activeInput = input
            activeOutput = output
            // The writer checks running before each write, so output stops once the engine stops.
            val writer = TunWriter(output, pcap) { running }
            if (policy.supportsTcp()) {
                // Packets the shaper drops are counted as dropped with no protocol label.
                tcpTransport = ShapingTcpPacketTransport(
                    delegate = GoTcpPacketTransport(service),
                    shaper = shaper,
                    onDropped = {
                        recordDropped(protocol = null)
                        reportStats()
                    }
                )
                activeTcpTransport = tcpTransport
                // A start failure closes the transport and throws out of the try, so run ends
                // through the catch blocks. Later asynchronous failures go to signalFatalFailure.
                startOwnedTcpTransport(
                    tcpTransport,
                    onPacket = { if (writeOutput(writer, it)) reportStats() },
                    onFailure = ::signalFatalFailure
                )
            }
            // ICMP failures are not fatal: if the owner cannot build or start a transport,
            // icmpTransport stays null and the loop still runs.
            if (policy.supportsIcmp()) {
                icmpOwner = IcmpTransportOwner(
                    transportFactory = {
                        ShapingIcmpPacketTransport(
                            delegate = GoIcmpPacketTransport(service),
                            shaper = shaper,
                            onDropped = {
                                recordDropped(protocol = null)
                                reportStats()
                            }
                        )
                    },
                    onDiagnosticError = { cause ->
                        if (running) {
                            // Diagnostics arriving after stop are dropped by the running check
                            // above.
                            onDiagnosticError(
                                PacketEngineDiagnosticError(
                                    kind = PacketEngineErrorKind.ICMP_TRANSPORT_FAILED,
                                    cause = cause::class.java.simpleName
                                )
                            )
                        }
                    }
                )
                activeIcmpOwner = icmpOwner
                icmpTransport = icmpOwner.start { if (writeOutput(writer, it)) reportStats() }
            }
            // forwardUdp blocks on its socket until a reply arrives or its 1200 ms timeout passes,
            // on whichever thread the dispatcher calls it.
            val dispatcher = TunPacketDispatcher(
                policy = policy,
                tcpTransport = tcpTransport,
                icmpTransport = icmpTransport,
                udpForwarder = { packet -> forwardUdp(packet, shaper).response }
            )
            // Called only after the TCP and ICMP transports are set up.
            onStarted()
            while (running) {
                val length = input.read(buffer)
                // Empty reads are skipped, and the loop re-checks running.
                if (length <= 0) continue
                val packet = buffer.copyOf(length)
                // recordInput fails only once stop has cleared running, so a packet read during
                // stop is neither counted nor dispatched.
                if (!recordInput(length)) break
                // Only packets that shouldCapturePacket accepts are captured.
                if (shouldCapturePacket(packet)) {
                    pcap.write(packet)
                }
                // A Response written here does not trigger a report of its own; the reportStats
                // call after the when covers it.
                when (val result = dispatcher.dispatch(packet)) {
                    DispatchResult.Accepted -> Unit
                    is DispatchResult.Response -> result.packet?.let { writeOutput(writer, it) }
                    is DispatchResult.Unsupported -> recordDropped(result.protocol)
                }
                reportStats()
            }
        } catch (cause: LinkageError) {
            // Linkage errors are reported as TCP stack failures. After a stop they are not
            // reported.
            if (running) {
                fatalCause = cause
                onDiagnosticError(
                    PacketEngineDiagnosticError(
                        kind = PacketEngineErrorKind.TCP_STACK_FAILED,
                        cause = cause::class.java.simpleName
                    )
                )
            }
        } catch (cause: Exception) {
            if (running) {
                // If signalFatalFailure already ran, its cause wins and was already reported, so
                // no second diagnostic is sent. Failures after a normal stop are silent.
                fatalCause = fatalFailure.get() ?: cause
                if (fatalFailure.get() == null) {
                    onDiagnosticError(
                        PacketEngineDiagnosticError(
                            kind = PacketEngineErrorKind.ENGINE_FAILED,
                            cause = cause::class.java.simpleName
                        )
                    )
                }
            }
        } finally {
            // Cleanup always runs. It clears the active fields, so later stop calls do not reach
            // the closed resources.
            running = false
            shaper.cancel()
            activeInput = null
            activeOutput = null
            activeTcpTransport = null
            activeIcmpOwner = null
            runCatching { tcpTransport?.close() }
            runCatching { icmpOwner?.close() }
            runCatching { input?.close() }
            runCatching { output?.close() }
            workerThread = null
            // A null argument means a normal stop. Otherwise it is the first signalled failure or
            // the cause caught here.
            onFinished(fatalFailure.get() ?: fatalCause)
        }
    }

    // Only the first call acts. It reports, stops the loop, closes the UDP socket and the tun
    // input, and interrupts the worker so that a blocked read or receive returns.
    internal fun signalFatalFailure(cause: Throwable) {
        if (!fatalFailure.compareAndSet(null, cause)) return
        onDiagnosticError(
            PacketEngineDiagnosticError(
                kind = PacketEngineErrorKind.TCP_STACK_FAILED,
                cause = cause::class.java.simpleName
            )
        )
        running = false
        activeSocket?.close()
        runCatching { activeInput?.close() }
        workerThread?.interrupt()
    }

    internal fun reportStats() {
        val now = System.nanoTime()
        val previous = lastStatsReportAt.get()
        // The compareAndSet lets only one concurrent caller report per interval. For example,
        // calls at 50 ms and 120 ms after a report at 0 yield one report, at 120 ms.
        if (now - previous >= STATS_REPORT_INTERVAL_NANOS && lastStatsReportAt.compareAndSet(previous, now)) {
            onStats(snapshotStats())
        }
    }

    fun snapshotStats(): PacketEngineStats = synchronized(statsLock) {
        snapshotStatsLocked()
    }

    private fun snapshotStatsLocked(): PacketEngineStats {
        return PacketEngineStats(
            upPackets = inPackets.get(),
            downPackets = outPackets.get(),
            upBytes = inBytes.get(),
            downBytes = outBytes.get(),
            droppedPackets = dropped.get(),
            unsupportedProtocols = unsupported.toSet()
        )
    }

    // Counts under statsLock, so a read racing with stop is either counted before the final
    // snapshot or refused.
    private fun recordInput(bytes: Int): Boolean = synchronized(statsLock) {
        if (!running) return false
        inPackets.incrementAndGet()
        inBytes.addAndGet(bytes.toLong())
        true
    }

    // Returns false when the tracker or the writer refuses the packet. The down counters rise only
    // once the bytes are written.
    private fun writeOutput(writer: TunWriter, packet: ByteArray): Boolean =
        outputTracker.write(packet.size) { onTunDelivered ->
            writer.write(packet, onTunDelivered)
        }

    private fun recordDropped(protocol: String?): Boolean = synchronized(statsLock) {
        if (!running) return false
        protocol?.let { unsupported.add(it) }
        dropped.incrementAndGet()
        true
    }

    // Handles one UDP datagram in order: parse, policy check, upstream shaping, a fresh protected
    // socket, one send and one receive, reply check, downstream shaping, then the reply packet.
    // Every early exit returns an empty result. Each exit is counted as dropped, except for shaper
    // cancellation, stop, and a socket that protect refused.
    private fun forwardUdp(packet: ByteArray, shaper: PacketShaper): ForwardResult {
        val datagram = UdpPacketCodec.parse(packet)
        if (datagram == null) {
            // Malformed datagrams are recorded under the UDP:malformed label, so they also show in
            // unsupportedProtocols.
            recordDropped("UDP:malformed")
            return ForwardResult()
        }
        if (!policy.supportsUdp()) {
            recordDropped(protocol = null)
            return ForwardResult()
        }
        when (shaper.shape(datagram.payload.size, TrafficDirection.UP)) {
            ShapeResult.Drop -> {
                recordDropped(protocol = null)
                return ForwardResult()
            }
            ShapeResult.Cancelled -> return ForwardResult()
            ShapeResult.Forward -> Unit
        }
        if (!running) return ForwardResult()
        val socket = DatagramSocket()
        // Registration runs under statsLock. Either stop sees this socket and closes it, or this
        // method sees running false and closes it itself.
        val registered = synchronized(statsLock) {
            if (!running) {
                false
            } else {
                activeSocket = socket
                true
            }
        }
        if (!registered) {
            socket.close()
            return ForwardResult()
        }
        var response: ByteArray? = null
        try {
            // If protect fails, nothing is sent, and the result is empty without a drop.
            if (service.protect(socket)) {
                // A receive that exceeds this timeout counts as a drop.
                socket.soTimeout = 1200
                val destination = InetAddress.getByAddress(datagram.destinationAddress)
                socket.send(DatagramPacket(datagram.payload, datagram.payload.size, destination, datagram.destinationPort))
                val buffer = ByteArray(32767)
                val incoming = DatagramPacket(buffer, buffer.size)
                socket.receive(incoming)
                // A reply that isExpectedResponse rejects is discarded and counted as dropped.
                if (!UdpPacketCodec.isExpectedResponse(datagram, incoming.address, incoming.port)) {
                    recordDropped(protocol = null)
                    return ForwardResult()
                }
                val replyPayload = incoming.data.copyOf(incoming.length)
                when (shaper.shape(replyPayload.size, TrafficDirection.DOWN)) {
                    ShapeResult.Drop -> {
                        recordDropped(protocol = null)
                        return ForwardResult()
                    }
                    ShapeResult.Cancelled -> return ForwardResult()
                    ShapeResult.Forward -> Unit
                }
                response = UdpPacketCodec.buildResponse(datagram, replyPayload)
            }
        } catch (_: SocketTimeoutException) {
            recordDropped(protocol = null)
        } catch (cause: Exception) {
            // Errors after stop, such as a receive on the socket that stop closed, are neither
            // reported nor counted.
            if (running) {
                onDiagnosticError(
                    PacketEngineDiagnosticError(
                        kind = PacketEngineErrorKind.UDP_FORWARD_FAILED,
                        cause = cause::class.java.simpleName,
                        destinationPort = datagram.destinationPort
                    )
                )
                recordDropped(protocol = null)
            }
        } finally {
            // Clears the field only if it still refers to this socket.
            if (activeSocket === socket) activeSocket = null
            socket.close()
        }
        return ForwardResult(response)
    }

    private data class ForwardResult(val response: ByteArray? = null)

    internal class TunWriter(
        private val output: FileOutputStream,
        private val pcap: PacketCaptureSink,
        private val isRunning: () -> Boolean
    ) {
        /**
         * Synchronized so that packets from the transport callbacks and the loop reach the tun one
         * whole packet at a time.
         */
        @Synchronized
        fun write(packet: ByteArray, onTunDelivered: () -> Unit): Boolean {
            if (!isRunning()) return false
            output.write(packet)
            // Delivery is counted before the capture write, so a capture failure does not undo the
            // count.
            onTunDelivered()
            if (shouldCapturePacket(packet)) {
                pcap.write(packet)
            }
            return true
        }
    }

    companion object {
        /**
         * 100 ms between stats reports.
         */
        private const val STATS_REPORT_INTERVAL_NANOS = 100_000_000L

        /**
         * Returns false for anything the IP parser does not accept. Protocols other than TCP and
         * UDP are never captured.
         */
        fun shouldCapturePacket(packet: ByteArray): Boolean {
            val parsed = (IpPacketParser.parse(packet) as? IpPacketParseResult.Parsed)?.packet ?: return false
            return when (parsed.protocol) {
                IpProtocol.TCP -> isCapturableTcp(packet, parsed)
                IpProtocol.UDP -> UdpPacketCodec.parse(packet) != null
                else -> false
            }
        }

        // IPv4 segments are only captured when unfragmented and the total length matches the buffer.
        private fun isCapturableTcp(packet: ByteArray, parsed: IpPacket): Boolean {
            val tcpOffset = parsed.transportOffset
            // 20 bytes is the minimum TCP header size.
            if (tcpOffset + 20 > parsed.packetLength) return false
            // The data offset is the high nibble of byte 12, counted in 32-bit words: 0x50 gives 5
            // * 4 = 20 bytes.
            val headerLength = ((packet[tcpOffset + 12].toInt() and 0xFF) ushr 4) * 4
            if (headerLength < 20 || tcpOffset + headerLength > parsed.packetLength) return false
            // 0x3FFF keeps the more-fragments flag and the 13-bit fragment offset while ignoring
            // the reserved and don't-fragment bits. For example, 0x4000 (don't-fragment only)
            // passes.
            return parsed.version != 4 ||
                (packet.u16(2) == packet.size && (packet.u16(6) and 0x3FFF) == 0)
        }

        /**
         * Reads a big-endian unsigned 16-bit value.
         */
        private fun ByteArray.u16(offset: Int): Int =
            ((this[offset].toInt() and 0xFF) shl 8) or (this[offset + 1].toInt() and 0xFF)
    }
}
