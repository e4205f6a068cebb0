/*
 * Drives whole VPN sessions in Robolectric, from the UI or from VpnSessionController, through the
 * service to real loopback sockets, and checks phases, floating windows, shaped traffic, capture
 * files and session logs. The builder shadow records the allowed packages and gives each
 * establish() call a fresh Tunnel, kept in the static tunnels list that tests use to send packets
 * in and read replies. UDP packets built here are addressed to the echo socket, whose thread sends
 * each datagram back, so any reply has to come back through the engine. Start, pause, resume and
 * stop intents all go through deliver, and phases and counters are polled with deadlines because
 * the engine runs on its own threads.
 */
package com.ixvilia.jinzhuan.network

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.content.pm.PackageInfo
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ixvilia.jinzhuan.FirstActivity
import com.ixvilia.jinzhuan.R
import com.ixvilia.jinzhuan.SettingsActivity
import java.io.File
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.DatagramChannel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Runs sessions through VpnSessionController -> WeakNetworkVpnService -> PacketEngine. The host has
 * no TUN device, so establish() hands out one end of a connected loopback datagram pair.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WeakNetworkVpnServiceTest.ShadowTunBuilder::class, WeakNetworkVpnServiceTest.ShadowProtectingVpnService::class])
class WeakNetworkVpnServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<WeakNetworkVpnService>
    private var startId = 0
    /**
     * Bound to an ephemeral loopback port; the 100 ms timeout lets the echo loop recheck echoing
     * instead of blocking in receive.
     */
    private val echo = DatagramSocket(0, LOOPBACK).apply { soTimeout = 100 }
    /**
     * Volatile because tearDown clears it on the test thread while echoThread reads it.
     */
    @Volatile private var echoing = true
    private val echoThread = Thread {
        val packet = DatagramPacket(ByteArray(2048), 2048)
        while (echoing) {
            try {
                echo.receive(packet)
                // Replies to the sender's address, so the datagram goes back to whichever socket
                // forwarded it.
                echo.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
            } catch (_: SocketTimeoutException) {
            }
        }
    }

    @Before
    fun setUp() {
        // Both lists live in the companion object and outlive each test, so they are emptied
        // first.
        tunnels.clear()
        allowedApps.clear()
        // Installs the target package and gives it an icon, so lookups of TARGET by package name
        // find both.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = TARGET; applicationInfo = ApplicationInfo().apply { packageName = TARGET } })
        shadowOf(app.packageManager).setApplicationIcon(TARGET, ColorDrawable(Color.GREEN))
        echoThread.start()
        // The service is only created here; each command reaches it later through deliver.
        service = Robolectric.buildService(WeakNetworkVpnService::class.java).create()
    }

    @After
    fun tearDown() {
        // The result of stop is ignored; the intent it queued on the shadow application is handed
        // to the service, which ends any session still open.
        deliver(VpnSessionController.stop(app).let { shadowOf(app).nextStartedService })
        // Frees engine reads still blocked on any tunnel before the echo socket shuts down.
        tunnels.forEach { it.wake() }
        echoing = false
        echoThread.join()
        echo.close()
    }

    @Test
    fun playPauseAndStopInFirstActivityDriveTheSession() {
        // Only the delays are set; the down delay of 100 is what tvDelay later shows as "100ms".
        val config = JSONObject().put("upDelay", 20).put("downDelay", 100).toString()
        // One stored config whose id 1 matches selected_config_id, with its settings nested as a
        // JSON string under configData.
        app.getSharedPreferences("weak_network_prefs", 0).edit()
            .putString("selected_app_package", TARGET).putString("selected_app_name", "Target")
            .putInt("config_count", 1).putInt("selected_config_id", 1)
            .putString("config_0", JSONObject().put("id", 1).put("name", "弱网").put("configData", config).toString())
            .commit()
        // Overlay permission is granted so the floating windows can be added.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(FirstActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnStart).performClick()
        // Lists the views added through the activity's window manager, where the floating windows
        // live; find searches all of them for an id.
        val windows = { Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views }
        fun <T : View> find(id: Int): T? = windows().firstNotNullOfOrNull { it.findViewById<T>(id) }
        // No floating window exists before VPN consent is answered.
        assertNull(find(R.id.ivPlayPause))
        // The start click launched the consent activity; its intent is answered with RESULT_OK
        // below.
        val consent = shadowOf(activity).nextStartedActivity
        // A null prepare result makes VpnService.prepare report that no more consent is needed.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        val play = find<ImageView>(R.id.ivPlayPause)!!
        assertEquals("Target", find<TextView>(R.id.tvAppName)!!.text)
        assertEquals("配置: 弱网", find<TextView>(R.id.tvBottomInfo)!!.text)

        play.performClick()
        deliver(shadowOf(app).nextStartedService)
        awaitPhase(WeakNetworkPhase.RUNNING)
        assertEquals(listOf(TARGET), allowedApps)
        assertEquals("生效中", find<TextView>(R.id.tvStatus)!!.text)
        // The info window's timer shows the service's measured down delay while the session runs.
        Thread.sleep(1_200)
        // The sleep lets real time pass for the engine; idle then runs whatever the window's timer
        // posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("100ms", find<TextView>(R.id.tvDelay)!!.text)

        // The first expand click collapses the window, hiding tvInfo and tvBottomInfo; the second
        // shows tvBottomInfo again.
        find<View>(R.id.ivExpand)!!.performClick()
        assertEquals(View.GONE, find<View>(R.id.tvInfo)!!.visibility)
        assertEquals(View.GONE, find<View>(R.id.tvBottomInfo)!!.visibility)
        find<View>(R.id.ivExpand)!!.performClick()
        assertEquals(View.VISIBLE, find<View>(R.id.tvBottomInfo)!!.visibility)

        // A second play click pauses; PAUSED is read right after delivery, without polling.
        play.performClick()
        deliver(shadowOf(app).nextStartedService)
        assertEquals(WeakNetworkPhase.PAUSED, WeakNetworkVpnService.currentState().phase)

        // A third click resumes; a wake datagram on the first tunnel frees a read still blocked on
        // it before RUNNING is awaited.
        play.performClick()
        deliver(shadowOf(app).nextStartedService)
        tunnels.first().wake()
        awaitPhase(WeakNetworkPhase.RUNNING)

        // The settings switch hides the info window at once while running.
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<View>(R.id.switchInfoFloat).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(find(R.id.tvBottomInfo))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // With the session running, the start button ends it: the phase returns to IDLE and the
        // floating window is removed.
        activity.findViewById<View>(R.id.btnStart).performClick()
        deliver(shadowOf(app).nextStartedService)
        assertEquals(WeakNetworkPhase.IDLE, WeakNetworkVpnService.currentState().phase)
        assertNull(find(R.id.ivPlayPause))
    }

    @Test
    fun revokedPermissionEndsTheSessionWithAnError() {
        start(JSONObject())
        // Revocation is simulated by calling onRevoke directly on the running service.
        service.get().onRevoke()
        shadowOf(Looper.getMainLooper()).idle()
        val state = WeakNetworkVpnService.currentState()
        assertEquals(WeakNetworkPhase.ERROR, state.phase)
        assertEquals("VPN 权限已被系统撤销", state.error)
        // Exactly one log file exists; its last JSON line carries the end code.
        val log = File(app.filesDir, "weak-network/logs").listFiles()!!.single().readLines().last()
        assertEquals("VPN_REVOKED", JSONObject(log).getString("code"))
    }

    @Test
    fun udpIsShapedBothWaysAndCaptured() {
        // A 200 ms up and 100 ms down delay with capture on, so the reply is held at least 300 ms
        // and both directions go into a pcap file.
        start(JSONObject().put("upDelay", 200).put("downDelay", 100).put("networkProtocol", 3), capture = true)
        // A 4-byte payload makes a 32-byte packet: 20 bytes of IPv4, 8 of UDP, 4 of data.
        val request = udpPacket("ping".toByteArray())
        val sentAt = System.nanoTime()
        tunnels.last().send(request)
        val reply = tunnels.last().receive(3_000)!!
        assertTrue((System.nanoTime() - sentAt) / 1_000_000 >= 300)
        assertEquals(request.size, reply.size)
        assertTrue(reply.copyOfRange(12, 16).contentEquals(LOOPBACK.address))
        assertTrue(reply.copyOfRange(16, 20).contentEquals(TUN_ADDRESS))
        // The payload starts at offset 28, after the 20-byte IPv4 and 8-byte UDP headers.
        assertEquals("ping", String(reply, 28, 4))
        // Counters are published apart from the packet flow, so they are polled until one packet
        // each way shows.
        awaitState { it.packetsIn == 1L && it.packetsOut == 1L }

        deliver(VpnSessionController.stop(app).let { shadowOf(app).nextStartedService })
        val capture = File(app.filesDir, "weak-network/captures").listFiles()!!.single()
        val pcap = ByteBuffer.wrap(capture.readBytes())
        // The magic number gives the byte order: if it does not read as 0xa1b2c3d4 big-endian, the
        // file is little-endian and the buffer is switched.
        if (pcap.getInt(0) != 0xa1b2c3d4.toInt()) pcap.order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(0xa1b2c3d4.toInt(), pcap.getInt(0))
        // Offset 20 of the 24-byte global header is the link-type field.
        assertEquals(101, pcap.getInt(20))
        // Each record has a 16-byte header with its captured length at offset 8, so the first one
        // is at 24 + 8.
        val firstLength = pcap.getInt(24 + 8)
        assertEquals(request.size, firstLength)
        // The second record header follows the first header and its data, 24 + 16 + 32, plus 8 to
        // its length field.
        assertEquals(reply.size, pcap.getInt(24 + 16 + firstLength + 8))
        // Nothing else is in the file: 24 + 2 × 16 + 32 + 32 = 120 bytes for this ping.
        assertEquals(24 + 2 * 16 + request.size + reply.size, capture.length().toInt())
    }

    @Test
    fun lostRepliesAndUnsupportedProtocolsAreCounted() {
        // At 100 down loss the reply is dropped, so the test end gets nothing within 1.5 s and one
        // drop is counted.
        start(JSONObject().put("downRandomLoss", 100).put("networkProtocol", 3))
        tunnels.last().send(udpPacket("lost".toByteArray()))
        assertNull(tunnels.last().receive(1_500))
        awaitState { it.packetsDropped == 1L }

        // A second start gets a new tunnel, and start wakes the earlier one.
        start(JSONObject().put("networkProtocol", 2))
        tunnels.last().send(tcpSyn())
        // The SYN gets no answer; the counters then list TCP as unsupported and one dropped
        // packet.
        assertNull(tunnels.last().receive(300))
        awaitState { it.unsupportedProtocols == setOf("TCP") && it.packetsDropped == 1L }
    }

    @Test
    fun malformedConfigStartsNoSession() {
        VpnSessionController.start(app, TARGET, "Target", "{not json", false)
        deliver(shadowOf(app).nextStartedService)
        shadowOf(Looper.getMainLooper()).idle()
        // No establish call was made and the phase never reached RUNNING.
        assertTrue(tunnels.isEmpty())
        assertTrue(WeakNetworkVpnService.currentState().phase != WeakNetworkPhase.RUNNING)
    }

    @Test
    fun pausedAndResumedSessionLeavesOneCompleteLog() {
        start(JSONObject().put("upDelay", 5))
        tunnels.last().send(udpPacket("log".toByteArray()))
        // One round trip before the pause, so the end record counts one packet each way.
        tunnels.last().receive(3_000)!!
        deliver(VpnSessionController.pause(app).let { shadowOf(app).nextStartedService })
        deliver(VpnSessionController.resume(app).let { shadowOf(app).nextStartedService })
        tunnels.first().wake()
        awaitPhase(WeakNetworkPhase.RUNNING)
        deliver(VpnSessionController.stop(app).let { shadowOf(app).nextStartedService })

        // Searches the whole weak-network directory, not only logs, and requires a single file
        // holding session_start, so pause and resume must not open a second log.
        val logs = File(app.filesDir, "weak-network").walk().filter { it.isFile && it.readText().contains("session_start") }.toList()
        val events = logs.single().readLines().map { JSONObject(it) }
        assertEquals(listOf("session_start", "session_pause", "session_resume", "session_end"), events.map { it.getString("event") })
        assertEquals(5, events.first().getJSONObject("config").getInt("upDelayMs"))
        assertEquals("USER_STOPPED", events.last().getString("code"))
        assertEquals(1L, events.last().getLong("upPackets"))
        assertEquals(1L, events.last().getLong("downPackets"))
    }

    /**
     * Starts a session from config and blocks until it is RUNNING; capture turns packet capture
     * on.
     */
    private fun start(config: JSONObject, capture: Boolean = false) {
        VpnSessionController.start(app, TARGET, "Target", config.toString(), capture)
        deliver(shadowOf(app).nextStartedService)
        // All tunnels but the newest get a wake datagram, so reads from earlier sessions still
        // blocked on them return.
        tunnels.dropLast(1).forEach { it.wake() }
        awaitPhase(WeakNetworkPhase.RUNNING)
    }

    private fun deliver(intent: android.content.Intent) {
        // Each delivery gets the next start id, then the main looper runs what the command posted.
        service.withIntent(intent).startCommand(0, ++startId)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls every 10 ms, idling the main looper each time, and throws with the current state after
     * 5 s.
     */
    private fun awaitPhase(phase: WeakNetworkPhase) {
        val deadline = System.currentTimeMillis() + 5_000
        while (WeakNetworkVpnService.currentState().phase != phase) {
            check(System.currentTimeMillis() < deadline) { "still ${WeakNetworkVpnService.currentState()}" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The service publishes its counters once a second; waits for a publication that matches. */
    private fun awaitState(expected: (WeakNetworkState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!expected(WeakNetworkVpnService.currentState())) {
            check(System.currentTimeMillis() < deadline) { "still ${WeakNetworkVpnService.currentState()}" }
            Thread.sleep(50)
            // Each pass sleeps 50 ms of real time for the engine threads and moves the looper
            // clock one second, so a once-a-second publication can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    private fun udpPacket(payload: ByteArray): ByteArray {
        val packet = ipv4Header(28 + payload.size, protocol = 17)
        packet.putShort(20, 40000.toShort()).putShort(22, echo.localPort.toShort()).putShort(24, (8 + payload.size).toShort())
        return packet.array().also { payload.copyInto(it, 28) }
    }

    /**
     * A 40-byte packet with a bare TCP header from port 40001 to the echo port: sequence 7, data
     * offset 0x50 for five 32-bit words, flags 0x02 for SYN, window 0xffff.
     */
    private fun tcpSyn(): ByteArray {
        val packet = ipv4Header(40, protocol = 6)
        packet.putShort(20, 40001.toShort()).putShort(22, echo.localPort.toShort()).putInt(24, 7)
        packet.put(32, 0x50).put(33, 0x02).putShort(34, 0xffff.toShort())
        return packet.array()
    }

    /**
     * Fills the fixed 20-byte IPv4 header: 0x45 for version 4 with five header words, total length
     * at 2, TTL 64 at 8, protocol at 9, source tun address, destination 127.0.0.1.
     */
    private fun ipv4Header(length: Int, protocol: Int): ByteBuffer {
        val packet = ByteBuffer.allocate(length).put(0, 0x45).putShort(2, length.toShort())
        packet.put(8, 64).put(9, protocol.toByte())
        TUN_ADDRESS.copyInto(packet.array(), 12)
        LOOPBACK.address.copyInto(packet.array(), 16)
        var sum = 0
        // The checksum field at offset 10 is still zero while the ten 16-bit words are summed.
        for (i in 0 until 20 step 2) sum += packet.getShort(i).toInt() and 0xffff
        // Carries are folded back in: a sum of 0x12345 becomes 0x2346.
        while (sum > 0xffff) sum = (sum and 0xffff) + (sum ushr 16)
        // The one's complement of the folded sum is the header checksum.
        return packet.putShort(10, sum.inv().toShort())
    }

    /** A connected pair of loopback datagram sockets; the engine reads and writes one end's descriptor. */
    class Tunnel {
        /**
         * Both ends bind to ephemeral loopback ports and connect to each other, so each exchanges
         * datagrams only with the other.
         */
        private val engineEnd = DatagramChannel.open().bind(InetSocketAddress(LOOPBACK, 0))
        private val testEnd = DatagramChannel.open().bind(InetSocketAddress(LOOPBACK, 0))

        init {
            engineEnd.connect(testEnd.localAddress)
            testEnd.connect(engineEnd.localAddress)
        }

        fun descriptor(): ParcelFileDescriptor {
            // Reads the channel's private fd field by reflection, so the engine gets the socket
            // engineEnd holds.
            val fd = engineEnd.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(engineEnd)
            return ParcelFileDescriptor(ParcelFileDescriptor(fd as FileDescriptor))
        }

        fun send(packet: ByteArray) {
            testEnd.write(ByteBuffer.wrap(packet))
        }

        /**
         * Waits up to timeoutMs for one datagram and returns null on timeout; anything over 2048
         * bytes is cut to 2048.
         */
        fun receive(timeoutMs: Int): ByteArray? {
            val packet = DatagramPacket(ByteArray(2048), 2048)
            testEnd.socket().soTimeout = timeoutMs
            return try {
                testEnd.socket().receive(packet)
                packet.data.copyOf(packet.length)
            } catch (_: SocketTimeoutException) {
                null
            }
        }

        /** Closing a descriptor wakes a blocked read on Android but not on the JVM; a datagram does. */
        fun wake() {
            runCatching { testEnd.write(ByteBuffer.wrap(byteArrayOf(0))) }
        }
    }

    /**
     * Shadow for VpnService.Builder: the settings calls return the builder unchanged and record
     * nothing except allowed packages.
     */
    @Implements(VpnService.Builder::class)
    class ShadowTunBuilder {
        @RealObject
        lateinit var builder: VpnService.Builder

        @Implementation
        fun setSession(session: String): VpnService.Builder = builder

        @Implementation
        fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

        @Implementation
        fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

        @Implementation
        fun addDnsServer(address: InetAddress): VpnService.Builder = builder

        @Implementation
        fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowedApps += packageName }

        /**
         * Each establish makes a new Tunnel, records it and returns its engine-side descriptor.
         */
        @Implementation
        fun establish(): ParcelFileDescriptor = Tunnel().also { tunnels += it }.descriptor()
    }

    @Implements(VpnService::class)
    class ShadowProtectingVpnService : ShadowVpnService() {
        @Implementation
        fun protect(socket: DatagramSocket): Boolean = true
    }

    companion object {
        private const val TARGET = "com.example.target"
        private val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
        private val TUN_ADDRESS = byteArrayOf(10, 0, 0, 2)
        /**
         * Written by the builder shadow on whatever thread establishes the session and read by the
         * test thread, hence copy-on-write lists.
         */
        val tunnels = CopyOnWriteArrayList<Tunnel>()
        val allowedApps = CopyOnWriteArrayList<String>()
    }
}
