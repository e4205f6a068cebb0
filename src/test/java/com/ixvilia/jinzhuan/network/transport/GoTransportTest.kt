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
    fun tcpSynIsAnsweredWithResetThroughOnPacket() {
        val received = LinkedBlockingQueue<ByteArray>()
        val transport = GoTcpPacketTransport({ true })
        transport.start({ received.put(it) }, { throw AssertionError(it) })
        try {
            val seq = 0x11223344L
            transport.send(ipv4(6, tcpHeader(40000, 443, seq, flags = 0x02)))

            val reply = delivered(received)
            assertEquals(40, reply.size)
            assertEquals(6, reply[9].toInt())
            assertEquals(0xffff, checksumSum(reply, 0, 20))
            assertArrayEquals(loopback, reply.copyOfRange(12, 16))
            assertArrayEquals(tun, reply.copyOfRange(16, 20))
            assertEquals(443, u16(reply, 20))
            assertEquals(40000, u16(reply, 22))
            assertEquals(seq + 1, (u16(reply, 28).toLong() shl 16) or u16(reply, 30).toLong())
            assertEquals(0x14, reply[33].toInt())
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
            val echo = byteArrayOf(8, 0, 0, 0, 0x12, 0x34, 0, 7) + "ping".toByteArray()
            putChecksum(echo, 2, checksumSum(echo, 0, echo.size))
            assertTrue(transport.send(ipv4(1, echo)))

            val reply = delivered(received)
            assertArrayEquals(loopback, reply.copyOfRange(12, 16))
            assertArrayEquals(tun, reply.copyOfRange(16, 20))
            assertEquals(0, reply[20].toInt())
            assertEquals(0xffff, checksumSum(reply, 20, reply.size - 20))
            // Identifier, sequence number and data come back unchanged.
            assertArrayEquals(echo.copyOfRange(4, echo.size), reply.copyOfRange(24, reply.size))
        } finally {
            transport.close()
        }
    }

    private fun delivered(queue: LinkedBlockingQueue<ByteArray>): ByteArray {
        val packet = queue.poll(5, TimeUnit.SECONDS)
        assertNotNull("no packet delivered", packet)
        return packet!!
    }

    /** IPv4 packet from the tun address to 127.0.0.1 carrying [payload] of [protocol]. */
    private fun ipv4(protocol: Int, payload: ByteArray): ByteArray {
        val header = ByteArray(20)
        header[0] = 0x45
        header[2] = ((20 + payload.size) shr 8).toByte()
        header[3] = (20 + payload.size).toByte()
        header[8] = 64
        header[9] = protocol.toByte()
        tun.copyInto(header, 12)
        loopback.copyInto(header, 16)
        putChecksum(header, 10, checksumSum(header, 0, 20))
        return header + payload
    }

    private fun tcpHeader(sourcePort: Int, destinationPort: Int, seq: Long, flags: Int): ByteArray {
        val tcp = ByteArray(20)
        tcp[0] = (sourcePort shr 8).toByte()
        tcp[1] = sourcePort.toByte()
        tcp[2] = (destinationPort shr 8).toByte()
        tcp[3] = destinationPort.toByte()
        for (i in 0..3) tcp[4 + i] = (seq shr (24 - 8 * i)).toByte()
        tcp[12] = 0x50
        tcp[13] = flags.toByte()
        tcp[14] = 0xff.toByte()
        return tcp
    }

    private fun u16(data: ByteArray, at: Int) =
        ((data[at].toInt() and 0xff) shl 8) or (data[at + 1].toInt() and 0xff)

    /** Ones' complement sum; 0xffff over a block that includes a valid checksum. */
    private fun checksumSum(data: ByteArray, offset: Int, length: Int): Int {
        var sum = 0
        var i = 0
        while (i < length) {
            sum += if (i + 1 < length) u16(data, offset + i) else (data[offset + i].toInt() and 0xff) shl 8
            i += 2
        }
        while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
        return sum
    }

    private fun putChecksum(data: ByteArray, at: Int, sum: Int) {
        val checksum = sum.inv() and 0xffff
        data[at] = (checksum shr 8).toByte()
        data[at + 1] = checksum.toByte()
    }
}
