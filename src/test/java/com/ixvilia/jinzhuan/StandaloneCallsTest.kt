/*
 * Calls non-UI helpers directly; Robolectric supplies the application and the Android classes. The
 * tests are independent of each other. They cover DNS server selection, TrafficPolicy JSON
 * clamping, the pcap store's counting and deletion in a temporary folder, the one-shot capture
 * authorization, the manifest channel, and PacketEngine's capture filter over hand-built IPv4
 * packets.
 */
package com.ixvilia.jinzhuan

import com.ixvilia.jinzhuan.network.PacketEngine
import com.ixvilia.jinzhuan.network.TrafficPolicy
import com.ixvilia.jinzhuan.network.VpnDnsServers
import com.ixvilia.jinzhuan.storage.pcap.PcapCaptureAuthorization
import com.ixvilia.jinzhuan.storage.pcap.PcapCaptureStore
import com.ixvilia.jinzhuan.storage.pcap.PcapOpenResult
import com.ixvilia.jinzhuan.utils.ChannelManager
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StandaloneCallsTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @get:Rule val temp = TemporaryFolder()

    private fun ip(text: String) = InetAddress.getByName(text)

    @Test
    fun dnsKeepsUsableServersOnceAndFallsBack() {
        // A public IPv4 server, a loopback address, an IPv6 link-local address and a duplicate of
        // the first: only one copy of the first survives.
        val servers = listOf(ip("1.1.1.1"), ip("127.0.0.1"), ip("fe80::1"), ip("1.1.1.1"))
        assertEquals(listOf(ip("1.1.1.1")), VpnDnsServers.select(servers))
        // A null list falls back to a single default server.
        assertEquals(listOf(ip("8.8.8.8")), VpnDnsServers.select(null))
    }

    @Test
    fun policyJsonIsClampedAndMalformedIsNull() {
        // 250 clamps to 100, -5 ends up equal to the constructor default for down delay, and
        // protocol 9 clamps to 3.
        val policy = TrafficPolicy.fromJson("""{"upRandomLoss":250,"downDelay":-5,"networkProtocol":9}""")!!
        assertEquals(TrafficPolicy(upRandomLossPercent = 100, networkProtocol = 3), policy)
        // Protocol 0 is raised to 1, so the accepted range runs from 1 to 3.
        assertEquals(1, TrafficPolicy.fromJson("""{"networkProtocol":0}""")!!.networkProtocol)
        assertNull(TrafficPolicy.fromJson("{not json"))
    }

    @Test
    fun captureStoreCountsAndDeletesOnlyPcapFiles() {
        val dir = temp.newFolder()
        // Two pcap files of 30 and 12 bytes make 42 bytes; the extension match ignores case, and
        // note.txt is not counted.
        File(dir, "a.pcap").writeBytes(ByteArray(30))
        File(dir, "b.PCAP").writeBytes(ByteArray(12))
        File(dir, "note.txt").writeText("keep")
        val store = PcapCaptureStore(dir)
        assertEquals(2 to 42L, store.stats().let { it.fileCount to it.totalBytes })

        // While this session's writer is open, deleteAll refuses to run.
        val session = store.openSession(1) {} as PcapOpenResult.Opened
        assertTrue(store.deleteAll().blockedByActiveSession)
        session.writer.close()
        val result = store.deleteAll()
        // Three files are deleted: the two seeded pcap files plus the one the closed session
        // created. Only note.txt is left.
        assertEquals(3 to 0, result.deletedCount to result.stats.fileCount)
        assertEquals(listOf("note.txt"), dir.list()!!.toList())
    }

    @Test
    fun captureAuthorizationIsConsumedOnce() {
        PcapCaptureAuthorization.arm()
        // The first consume returns true and clears the armed state, so the second finds nothing
        // armed.
        assertTrue(PcapCaptureAuthorization.consume())
        assertFalse(PcapCaptureAuthorization.consume())
    }

    @Test
    fun channelComesFromManifest() {
        val app = RuntimeEnvironment.getApplication()
        // Both id and name come from the manifest of the build under test.
        assertEquals("official" to "官方", ChannelManager.getChannelId(app) to ChannelManager.getChannelName(app))
    }

    @Test
    fun onlyWholeTcpAndUdpPacketsAreCaptured() {
        // A 40-byte packet: a 20-byte IPv4 header plus a 20-byte TCP header. Byte 32 is TCP offset
        // 12, and 0x50 sets a data offset of 5 words, which is 20 bytes.
        val tcp = ipv4(40, 6).put(32, 0x50).array()
        assertTrue(PacketEngine.shouldCapturePacket(tcp))
        // UDP with its length field at offset 24 (UDP offset 4) set to 8, the header alone.
        assertTrue(PacketEngine.shouldCapturePacket(ipv4(28, 17).putShort(24, 8).array()))
        // Protocol 1 is neither TCP nor UDP.
        assertFalse(PacketEngine.shouldCapturePacket(ipv4(28, 1).array()))
        // 0x2000 is the IPv4 more-fragments flag, so a fragment is not captured.
        assertFalse(PacketEngine.shouldCapturePacket(ipv4(40, 6, fragment = 0x2000).put(32, 0x50).array()))
        // Cut to 30 bytes while the header still says 40, so the packet is not whole.
        assertFalse(PacketEngine.shouldCapturePacket(tcp.copyOf(30)))
    }

    /** An IPv4 header with its checksum, in a buffer of [length] bytes. */
    private fun ipv4(length: Int, protocol: Int, fragment: Int = 0): ByteBuffer {
        // 0x45 means version 4 with a 5-word, 20-byte header. Offset 2 holds the total length, 6
        // the flags and fragment offset, 8 the TTL of 64, and 9 the protocol.
        val packet = ByteBuffer.allocate(length).put(0, 0x45).putShort(2, length.toShort())
            .putShort(6, fragment.toShort()).put(8, 64).put(9, protocol.toByte())
        var sum = 0
        // One's-complement sum of the ten 16-bit header words; the checksum field at offset 10 is
        // still zero here.
        for (i in 0 until 20 step 2) sum += packet.getShort(i).toInt() and 0xffff
        // Folds the carries back into the low 16 bits until none remain.
        while (sum > 0xffff) sum = (sum and 0xffff) + (sum ushr 16)
        // Storing the complement at offset 10 makes the whole header sum to all ones, so its
        // checksum checks out.
        return packet.putShort(10, sum.inv().toShort())
    }
}
