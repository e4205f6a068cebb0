/*
 * Starts the TCP and ICMP packet transports with their default engines and checks that a packet
 * sent in produces a reply through the onPacket callback, addressed back to the tun address. Each
 * transport gets a packet callback and a failure callback, and is closed in finally so its reader
 * stops even when an assertion fails.
 */
package com.ixvilia.jinzhuan.network.transport

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The Go transports with their default engine factories: packets sent in come back through onPacket.
 */
class GoTransportTest {
    private val tun = byteArrayOf(10, 0, 0, 2)
    private val loopback = byteArrayOf(127, 0, 0, 1)

    @Test
    fun tcpSynAnswerComesBackThroughOnPacket() {
        val received = LinkedBlockingQueue<ByteArray>()
        val transport = GoTcpPacketTransport({ true })
        // Any reported failure becomes an AssertionError raised inside the callback.
        transport.start({ received.put(it) }, { throw AssertionError(it) })
        try {
            // A SYN from port 40000 to port 443 on 127.0.0.1.
            transport.send(ipv4(6, tcpHeader(40000, 443, flags = 0x02)))

            // The engine's answer to the SYN is handed on whole: a TCP packet back to the tun address.
            val reply = delivered(received)
            // Byte 9 is the IPv4 protocol; bytes 16 to 20 are the destination address.
            assertEquals(6, reply[9].toInt())
            assertArrayEquals(tun, reply.copyOfRange(16, 20))
        } finally {
            transport.close()
        }
    }

    @Test
    fun tcpCloseWakesTheReaderWithoutReportingFailure() {
        val failure = AtomicReference<Throwable>()
        val transport = GoTcpPacketTransport({ true })
        transport.start({}, { failure.set(it) })

        val startedAt = System.nanoTime()
        transport.close()

        // close waits up to 1.5 s for the reader; a reader left blocked would use it all.
        assertTrue(System.nanoTime() - startedAt < TimeUnit.MILLISECONDS.toNanos(1_000))
        assertNull(failure.get())
    }

    @Test
    fun icmpEchoRequestToLoopbackIsAnswered() {
        val received = LinkedBlockingQueue<ByteArray>()
        val transport = GoIcmpPacketTransport({ true })
        transport.start({ received.put(it) }, { throw AssertionError(it) })
        try {
            // An ICMP echo request, type 8 code 0, identifier 0x1234 and sequence 7; send must
            // accept it.
            assertTrue(transport.send(ipv4(1, byteArrayOf(8, 0, 0, 0, 0x12, 0x34, 0, 7))))

            val reply = delivered(received)
            assertEquals(1, reply[9].toInt())
            assertArrayEquals(tun, reply.copyOfRange(16, 20))
        } finally {
            transport.close()
        }
    }

    private fun delivered(queue: LinkedBlockingQueue<ByteArray>): ByteArray {
        // Waits at most 5 s, then fails with a message instead of blocking forever.
        val packet = queue.poll(5, TimeUnit.SECONDS)
        assertNotNull("no packet delivered", packet)
        return packet!!
    }

    /** IPv4 packet from the tun address to 127.0.0.1 carrying [payload] of [protocol]. */
    private fun ipv4(protocol: Int, payload: ByteArray): ByteArray {
        val header = ByteArray(20)
        header[0] = 0x45
        // Total length is written big-endian into bytes 2 and 3: a 20-byte TCP header gives 40, so
        // 0 and 40.
        header[2] = ((20 + payload.size) shr 8).toByte()
        header[3] = (20 + payload.size).toByte()
        header[8] = 64
        header[9] = protocol.toByte()
        tun.copyInto(header, 12)
        loopback.copyInto(header, 16)
        return header + payload
    }

    private fun tcpHeader(sourcePort: Int, destinationPort: Int, flags: Int): ByteArray {
        val tcp = ByteArray(20)
        tcp[0] = (sourcePort shr 8).toByte()
        tcp[1] = sourcePort.toByte()
        tcp[2] = (destinationPort shr 8).toByte()
        tcp[3] = destinationPort.toByte()
        // 0x50 sets a data offset of five 32-bit words; only the high window byte is set, so the
        // window is 0xff00.
        tcp[12] = 0x50
        tcp[13] = flags.toByte()
        tcp[14] = 0xff.toByte()
        return tcp
    }
}
