/*
 * Runs a VPN-based weak-network session for one chosen app. A start intent parses a traffic policy
 * and opens a session logger. It then builds a tunnel that routes all IPv4 and IPv6 traffic of
 * that package and hands the tunnel descriptor to a PacketEngine on a single worker thread. Engine
 * callbacks are posted to the main looper, and each handler first checks that its engine is still
 * the current one, so late events from a replaced or paused engine are dropped. Two main-thread
 * tickers, one for delay broadcasts and one for log metrics, run only while the phase is RUNNING,
 * and releaseTransport cancels both. Every state change goes through broadcast, while failure,
 * revocation and destruction are delegated to a lazily built ServiceLifecycleCoordinator that
 * calls back into this service.
 */
package com.ixvilia.jinzhuan.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.ixvilia.jinzhuan.R
import com.ixvilia.jinzhuan.storage.logging.WeakNetworkLogConfiguration
import com.ixvilia.jinzhuan.storage.logging.WeakNetworkLogErrorCode
import com.ixvilia.jinzhuan.storage.logging.WeakNetworkLogPolicy
import com.ixvilia.jinzhuan.storage.logging.WeakNetworkLogStats
import com.ixvilia.jinzhuan.storage.logging.WeakNetworkLogStore
import com.ixvilia.jinzhuan.storage.logging.WeakNetworkSessionLogger
import com.ixvilia.jinzhuan.storage.pcap.DisabledPacketCaptureSink
import com.ixvilia.jinzhuan.storage.pcap.PacketCaptureSink
import com.ixvilia.jinzhuan.storage.pcap.PcapCaptureStatus
import com.ixvilia.jinzhuan.storage.pcap.PcapCaptureStore
import com.ixvilia.jinzhuan.storage.pcap.PcapCaptureStores
import com.ixvilia.jinzhuan.storage.pcap.PcapOpenResult
import com.ixvilia.jinzhuan.storage.pcap.PcapWriterEvent

import java.io.File
import java.net.InetAddress
import java.util.concurrent.Executors

class WeakNetworkVpnService : VpnService() {
    companion object {
        /**
         * Period of the delay ticker; each tick reads and resets the averager, so every broadcast
         * covers roughly the last second of samples.
         */
        private const val DELAY_UPDATE_INTERVAL_MS = 1_000L

        private const val LOG_INITIALIZATION_FAILED = "WEAK_NETWORK_LOG_INITIALIZATION_FAILED"

        private const val LOG_TAG = "WeakNetworkLog"

        /**
         * Put into the delay extras when a delay is null, because an Intent int extra cannot carry
         * null.
         */
        private const val NO_DELAY_VALUE = -1

        @Volatile
        private var latestState = WeakNetworkState()

        fun currentState(): WeakNetworkState = latestState
    }

    /**
     * A single worker thread runs PacketEngine.run, so if a stopped engine's run has not yet
     * returned, the next engine's run waits in the queue behind it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val logPolicy = WeakNetworkLogPolicy()
    /**
     * Lazy because filesDir needs the service's base context, which is not attached while field
     * initializers run.
     */
    private val logStore by lazy {
        WeakNetworkLogStore(
            logDirectory = File(filesDir, "weak-network/logs"),
            latestSessionFile = File(filesDir, "weak-network/session.jsonl"),
            policy = logPolicy,
            errorReporter = { code -> Log.w(LOG_TAG, code) },
        )
    }
    /**
     * Reschedules itself only while an engine exists, the phase is RUNNING, a logger exists and
     * metric returns true; a false return ends the series until startLogUpdates runs again.
     */
    private val logTicker = object : Runnable {
        override fun run() {
            val activeEngine = engine ?: return
            if (phase != WeakNetworkPhase.RUNNING) return
            val logger = sessionLogger ?: return
            if (logger.metric(activeEngine.snapshotStats().toLogStats())) {
                mainHandler.postDelayed(this, logPolicy.metricIntervalMs)
            }
        }
    }
    private var sessionLogger: WeakNetworkSessionLogger? = null

    /**
     * Volatile because the engine's stats and delay callbacks read it on the worker thread.
     */
    @Volatile
    internal var phase: WeakNetworkPhase = WeakNetworkPhase.IDLE
    private var tun: ParcelFileDescriptor? = null

    /**
     * Callbacks compare their own engine to this field with === to tell live events from stale
     * ones; it is also read on the worker thread.
     */
    @Volatile
    private var engine: PacketEngine? = null
    private var targetPackageName: String? = null
    private var appName: String? = null
    private var currentPolicy: TrafficPolicy? = null
    private var captureEnabled = false
    /**
     * Marks that a capture decision was already made for this session, so a sink is chosen at most
     * once per session.
     */
    private var captureInitialized = false
    private var sessionId: Long? = null
    private var pcap: PacketCaptureSink? = null
    private val captureStore by lazy { PcapCaptureStores.get(this) }
    private var captureStatus = PcapCaptureStatus.OFF
    private var captureError: String? = null

    /**
     * Replaced on each transport open; the engine writes into the object it captured, and the main
     * thread reads through this field.
     */
    @Volatile
    private var latestStats = SessionStats()
    /**
     * Swapped together with latestStats in openTransport, so the ticker reads the same averager
     * the current engine records into.
     */
    @Volatile private var delayAverager = DelayWindowAverager()
    /**
     * Passes the policy's configured delays as fallbacks and rebroadcasts the latest counters
     * alongside the averaged delays.
     */
    private val delayTicker = object : Runnable {
        override fun run() {
            val activePolicy = currentPolicy ?: return
            if (phase != WeakNetworkPhase.RUNNING || engine == null) return
            val delays = delayAverager.snapshotAndReset(
                fallbackUpDelayMs = activePolicy.delay(isUplink = true),
                fallbackDownDelayMs = activePolicy.delay(isUplink = false),
            )
            broadcast(phase, delays.upDelayMs, delays.downDelayMs, latestStats.inputPackets, latestStats.outputPackets, latestStats.droppedPackets, latestStats.unsupportedProtocols)
            mainHandler.postDelayed(this, DELAY_UPDATE_INTERVAL_MS)
        }
    }

    /**
     * Lazy so the coordinator is built only on the first fail, revoke or destroy; its lambdas give
     * it read and write access to phase plus this service's teardown, log and broadcast steps.
     */
    private val lifecycleCoordinator by lazy {
        ServiceLifecycleCoordinator(
            phase = { phase },
            setPhase = { phase = it },
            releaseTransport = { releaseTransport()?.toLogStats() },
            finishLog = { code, exceptionType, statsSnapshot -> finishLogSession(code, exceptionType, statsSnapshot) },
            clearSession = { clearSession(false) },
            broadcast = { nextPhase, message -> broadcast(phase = nextPhase, error = message) },
            stopService = { stopSelf() },
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // The action can only match when intent is non-null, so !! cannot throw here.
            VpnSessionController.ACTION_START -> startSession(intent!!)
            VpnSessionController.ACTION_PAUSE -> pauseSession()
            VpnSessionController.ACTION_RESUME -> resumeSession()
            VpnSessionController.ACTION_STOP -> stopSession()
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed; a new session needs a new start intent.
        return START_NOT_STICKY
    }

    /**
     * Any previous session is torn down first. Its transport is released before its log is
     * finished, so the SESSION_REPLACED entry carries the old engine's final counters.
     */
    private fun startSession(intent: Intent) {
        val oldStats = releaseTransport()
        finishLogSession(WeakNetworkLogErrorCode.SESSION_REPLACED, snapshot = oldStats?.toLogStats())
        // The service is kept alive here; clearSession's stopForeground is followed by a new
        // startForeground in openTransport.
        clearSession(stopService = false)
        targetPackageName = intent.getStringExtra(VpnSessionController.EXTRA_PACKAGE)
        appName = intent.getStringExtra(VpnSessionController.EXTRA_APP_NAME)
        val configJson = intent.getStringExtra(VpnSessionController.EXTRA_CONFIG) ?: "{}"
        captureEnabled = intent.getBooleanExtra(VpnSessionController.EXTRA_PCAP, false)
        captureInitialized = false
        captureStatus = PcapCaptureStatus.OFF
        captureError = null
        // 每个启动意图都使用新的会话 ID。
        sessionId = PcapCaptureStore.newSessionId()
        val policyValue = TrafficPolicy.fromJson(configJson)
        currentPolicy = policyValue
        // A null policy ends the start here, before any logger or tunnel is created and without a
        // state broadcast.
        if (policyValue == null) return
        // If the logger cannot start, the failure is only logged and sessionLogger stays null;
        // every later logger call uses ?. so the session runs without a log.
        sessionLogger = runCatching {
            WeakNetworkSessionLogger.start(
                store = logStore,
                sessionId = sessionId ?: PcapCaptureStore.newSessionId(),
                packageName = targetPackageName,
                appName = appName,
                config = policyValue.toLogConfiguration(),
            )
        }.onFailure {
            Log.w(LOG_TAG, LOG_INITIALIZATION_FAILED)
        }.getOrNull()
        openTransport()
    }

    private fun openTransport() {
        // openTransport also runs on resume, so it relies only on the stored policy, not on the
        // intent.
        val activePolicy = currentPolicy ?: return failSession(IllegalStateException("弱网配置不存在"))
        resetLatestStats()
        phase = WeakNetworkPhase.STARTING
        broadcast(phase)
        // Every notification update uses ID 42, so each call replaces the same foreground
        // notification.
        startForeground(42, notification("启动中"))
        try {
            // Uses a dedicated exception type so toLogErrorCode can log this case as VPN_CONFLICT.
            if (hasOtherVpn()) throw OtherVpnDetectedException()
            val builder = Builder()
                .setSession("金砖弱网助手")
                .addAddress("10.0.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addAddress("fd00:1:fd00:1::2", 128)
                .addRoute("::", 0)
            currentDnsServers().forEach(builder::addDnsServer)
            // With no target package, no allowed application is set and VpnService applies the
            // tunnel to all apps.
            targetPackageName?.let { builder.addAllowedApplication(it) }
            // establish returns null when the app is not prepared for VPN, for example after the
            // user revoked consent.
            val descriptor = builder.establish() ?: throw VpnEstablishException()
            // Stored at once, so failSession closes the tunnel if a later step throws.
            tun = descriptor
            // The sink stored in pcap survives pause, so a resumed transport keeps writing into
            // the same capture.
            val captureSink = captureSinkForCurrentSession()
            val averager = DelayWindowAverager()
            val stats = SessionStats()
            delayAverager = averager
            latestStats = stats
            // lateinit lets the callbacks refer to the engine they are passed to, which the ===
            // checks need.
            lateinit var localEngine: PacketEngine
            localEngine = PacketEngine(
                service = this,
                tun = descriptor.fileDescriptor,
                policy = activePolicy,
                pcap = captureSink,
                onStats = { value ->
                    if (engine === localEngine && phase == WeakNetworkPhase.RUNNING) {
                        // This runs on the worker thread; the phase check keeps a stopping engine
                        // from overwriting counters after pause.
                        stats.update(value.upPackets, value.downPackets, value.droppedPackets, value.unsupportedProtocols)
                    }
                },
                onDelaySample = { upDelayMs, downDelayMs ->
                    if (engine === localEngine && phase == WeakNetworkPhase.RUNNING) {
                        // The averager is fed on the worker thread, but the logger is only touched
                        // on the main thread, so the engine and phase are checked again there.
                        averager.record(upDelayMs, downDelayMs)
                        mainHandler.post {
                            if (engine === localEngine && phase == WeakNetworkPhase.RUNNING) {
                                sessionLogger?.recordDelay(upDelayMs, downDelayMs)
                            }
                        }
                    }
                },
                onDiagnosticError = { diagnostic -> mainHandler.post { handleEngineDiagnostic(localEngine, diagnostic) } },
                onStarted = { mainHandler.post { handleEngineStarted(localEngine, activePolicy) } },
                onFinished = { failure -> mainHandler.post { handleEngineFinished(localEngine, failure) } },
            )
            // The engine is published only after construction succeeds, so a failure above leaves
            // no half-built engine for failSession to stop.
            engine = localEngine
            // Run is queued only after engine is published, so callbacks that fire immediately
            // already pass the identity checks.
            executor.execute { localEngine.run() }
        } catch (error: Exception) {
            // The exception type selects the log code; tun may already be set and is closed during
            // failure handling.
            failSession(error, error.toLogErrorCode())
        }
    }

    /**
     * Valid only from RUNNING. Session fields, logger and capture sink are kept so resume can
     * reuse them.
     */
    private fun pauseSession() {
        if (phase != WeakNetworkPhase.RUNNING) return
        // 先断开转发再记录最终统计。
        releaseTransport()?.let { sessionLogger?.pause(it.toLogStats()) }
        phase = WeakNetworkPhase.PAUSED
        startForeground(42, notification("已暂停"))
        broadcast(phase)
    }

    /**
     * Resume rebuilds the tunnel and creates a new engine; the phase goes to STARTING and returns
     * to RUNNING only when that engine reports it has started.
     */
    private fun resumeSession() {
        if (phase != WeakNetworkPhase.PAUSED) return
        sessionLogger?.resume()
        openTransport()
    }

    /**
     * When broadcastState is false, the service is not stopped and no IDLE state is broadcast.
     */
    private fun stopSession(broadcastState: Boolean = true) {
        val oldStats = releaseTransport()
        finishLogSession(WeakNetworkLogErrorCode.USER_STOPPED, snapshot = oldStats?.toLogStats())
        clearSession(stopService = broadcastState)
        phase = WeakNetworkPhase.IDLE
        if (broadcastState) broadcast(phase)
    }

    /**
     * Called by the start, stop and coordinator paths; the capture sink is closed only here, never
     * on pause.
     */
    internal fun clearSession(stopService: Boolean) {
        releaseTransport()
        pcap?.close()
        pcap = null
        targetPackageName = null
        appName = null
        currentPolicy = null
        captureEnabled = false
        captureInitialized = false
        sessionId = null
        sessionLogger = null
        // LIMIT and FAILED are kept, so an IDLE broadcast after stop still reports them;
        // startSession resets them to OFF.
        if (captureStatus == PcapCaptureStatus.ACTIVE) {
            captureStatus = PcapCaptureStatus.OFF
            captureError = null
        }
        resetLatestStats()
        stopForeground(true)
        if (stopService) stopSelf()
    }

    /**
     * Safe to call more than once: after the first call the engine is null and the result is null.
     */
    internal fun releaseTransport(): PacketEngineStats? {
        stopDelayUpdates()
        stopLogUpdates()
        // 先清空共享引用，工作线程即使稍后返回也不会再广播旧状态或覆盖新会话。
        val oldEngine = engine
        engine = null
        // Stopped only after the reference is cleared, so its final callbacks fail the identity
        // checks.
        val statsSnapshot = oldEngine?.stopAndSnapshot()
        // Close errors are ignored so teardown always reaches the following steps.
        runCatching { tun?.close() }
        tun = null
        return statsSnapshot
    }

    /**
     * Ignored if the engine was replaced or the phase left STARTING before the posted call ran,
     * for example after a stop.
     */
    private fun handleEngineStarted(startedEngine: PacketEngine, policy: TrafficPolicy) {
        if (engine !== startedEngine || phase != WeakNetworkPhase.STARTING) return
        phase = WeakNetworkPhase.RUNNING
        startForeground(42, notification("生效中"))
        // The first one-second window starts empty.
        delayAverager.reset()
        // No measured samples exist yet, so the first RUNNING broadcast shows the configured
        // delays.
        broadcast(phase, policy.delay(isUplink = true), policy.delay(isUplink = false))
        startDelayUpdates()
        startLogUpdates()
    }

    /**
     * An engine stopped through releaseTransport is no longer current and returns here, so only an
     * engine that ends on its own is treated as a failure.
     */
    private fun handleEngineFinished(finishedEngine: PacketEngine, failure: Throwable?) {
        if (engine !== finishedEngine) return
        // Final counters are recorded before the reference is dropped, so the failure log still
        // has them.
        sessionLogger?.updateEngineStats(finishedEngine.snapshotStats().toLogStats())
        engine = null
        runCatching { tun?.close() }
        tun = null
        // A run that finishes with no exception is still reported as a failure, with a generic
        // message.
        failSession(
            failure ?: IllegalStateException("数据转发线程已停止"),
            WeakNetworkLogErrorCode.PACKET_ENGINE_FAILED,
        )
    }

    private fun handleEngineDiagnostic(
        sourceEngine: PacketEngine,
        diagnostic: PacketEngineDiagnosticError,
    ) {
        // 延迟切到主线程后，旧会话或暂停后的旧引用不能写入当前日志会话。
        if (engine !== sourceEngine || phase == WeakNetworkPhase.IDLE) return
        // Exhaustive over the error kinds, so adding a kind forces a new mapping here.
        val logCode = when (diagnostic.kind) {
            PacketEngineErrorKind.ENGINE_FAILED -> WeakNetworkLogErrorCode.PACKET_ENGINE_FAILED
            PacketEngineErrorKind.TCP_STACK_FAILED -> WeakNetworkLogErrorCode.TCP_STACK_ERROR
            PacketEngineErrorKind.UDP_FORWARD_FAILED -> WeakNetworkLogErrorCode.UDP_FORWARD_ERROR
            PacketEngineErrorKind.ICMP_TRANSPORT_FAILED -> WeakNetworkLogErrorCode.ICMP_TRANSPORT_ERROR
        }
        sessionLogger?.error(logCode, diagnostic.cause, diagnostic.destinationPort)
    }

    private fun failSession(
        error: Throwable,
        errorCode: WeakNetworkLogErrorCode = WeakNetworkLogErrorCode.PACKET_ENGINE_FAILED,
    ) {
        // Teardown, logging, the error broadcast and stopping the service are all delegated to the
        // coordinator through the lambdas given above.
        lifecycleCoordinator.fail(error, errorCode)
    }

    /**
     * Before M there is no activeNetwork, so no check is made. Before Q any VPN counts, because
     * ownerUid is unavailable. From Q on, only a VPN owned by another UID counts, so this app's
     * own tunnel is not a conflict.
     */
    private fun hasOtherVpn(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || capabilities.ownerUid != applicationInfo.uid
    }

    /**
     * Any exception while reading link properties falls back to VpnDnsServers.select(null).
     */
    private fun currentDnsServers(): List<InetAddress> = runCatching {
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        VpnDnsServers.select(manager.activeNetwork?.let(manager::getLinkProperties)?.dnsServers)
    }.getOrElse { VpnDnsServers.select(null) }

    /**
     * Creating a channel that already exists does not add another channel, so calling this on
     * every update is harmless.
     */
    private fun notification(text: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel("weak_network", "金砖弱网", NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(this, "weak_network")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("金砖弱网助手")
            .setContentText(captureNotificationText(text))
            .setOngoing(true)
            .build()
    }

    /**
     * Removing first keeps at most one pending tick, even if this is called twice.
     */
    private fun startDelayUpdates() {
        mainHandler.removeCallbacks(delayTicker)
        mainHandler.postDelayed(delayTicker, DELAY_UPDATE_INTERVAL_MS)
    }

    /**
     * Resetting drops the unfinished window, so samples from a stopped engine never reach a later
     * broadcast.
     */
    private fun stopDelayUpdates() {
        mainHandler.removeCallbacks(delayTicker)
        delayAverager.reset()
    }

    private fun startLogUpdates() {
        mainHandler.removeCallbacks(logTicker)
        // Without a logger no metric ticks are scheduled.
        if (sessionLogger != null) mainHandler.postDelayed(logTicker, logPolicy.metricIntervalMs)
    }

    private fun stopLogUpdates() {
        mainHandler.removeCallbacks(logTicker)
    }

    /**
     * Does nothing when no logger exists; it does not clear sessionLogger, which clearSession
     * does.
     */
    internal fun finishLogSession(
        code: WeakNetworkLogErrorCode,
        exceptionType: String? = null,
        snapshot: WeakNetworkLogStats? = null,
    ) {
        sessionLogger?.finish(code, snapshot, exceptionType)
    }

    private fun resetLatestStats() {
        latestStats = SessionStats()
    }

    /**
     * Callers that omit counters broadcast zeros, and omitted delays are sent as NO_DELAY_VALUE.
     */
    private fun broadcast(
        phase: WeakNetworkPhase,
        upDelayMs: Int? = null,
        downDelayMs: Int? = null,
        input: Long = 0,
        output: Long = 0,
        dropped: Long = 0,
        unsupported: Set<String> = emptySet(),
        error: String? = null,
    ) {
        // Stored before sending, so a receiver calling currentState() sees at least this state.
        latestState = WeakNetworkState(
            phase = phase,
            packageName = targetPackageName,
            appName = appName,
            upDelayMs = upDelayMs,
            downDelayMs = downDelayMs,
            unsupportedProtocols = unsupported,
            error = error,
            packetsIn = input,
            packetsOut = output,
            packetsDropped = dropped,
            captureStatus = captureStatus,
            captureError = captureError,
        )
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(Intent(VpnSessionController.ACTION_STATE).setPackage(packageName).apply {
            putExtra(VpnSessionController.EXTRA_PHASE, phase.name)
            putExtra(VpnSessionController.EXTRA_UP_DELAY, upDelayMs ?: NO_DELAY_VALUE)
            putExtra(VpnSessionController.EXTRA_DOWN_DELAY, downDelayMs ?: NO_DELAY_VALUE)
            putExtra(VpnSessionController.EXTRA_PACKETS_IN, input)
            putExtra(VpnSessionController.EXTRA_PACKETS_OUT, output)
            putExtra(VpnSessionController.EXTRA_PACKETS_DROPPED, dropped)
            // Protocols are joined with commas; an empty set becomes an empty string.
            putExtra(VpnSessionController.EXTRA_UNSUPPORTED, unsupported.joinToString(","))
            putExtra(VpnSessionController.EXTRA_ERROR, error)
            putExtra(VpnSessionController.EXTRA_PACKAGE, targetPackageName)
            putExtra(VpnSessionController.EXTRA_APP_NAME, appName)
            putExtra(VpnSessionController.EXTRA_CAPTURE_STATUS, captureStatus.name)
            putExtra(VpnSessionController.EXTRA_CAPTURE_ERROR, captureError)
        })
    }

    /**
     * Order matters. An existing sink is reused; capture that is disabled or already decided gets
     * the disabled sink; a missing session ID also gets it. Only then is a real capture opened.
     * Example: on the first open with capture enabled, a rejected open sets FAILED and caches the
     * disabled sink, so resume does not try again.
     */
    private fun captureSinkForCurrentSession(): PacketCaptureSink {
        pcap?.let { return it }
        if (captureInitialized || !captureEnabled) return DisabledPacketCaptureSink.also { pcap = it }
        captureInitialized = true
        val id = sessionId ?: run {
            pcap = DisabledPacketCaptureSink
            return DisabledPacketCaptureSink
        }
        // Writer events may come from another thread, so they are posted to the main thread tagged
        // with the session ID they belong to.
        return when (val result = captureStore.openSession(id) { event ->
            mainHandler.post { handleCaptureEvent(id, event) }
        }) {
            is PcapOpenResult.Opened -> {
                captureStatus = PcapCaptureStatus.ACTIVE
                result.writer.also { pcap = it }
            }
            is PcapOpenResult.Rejected -> {
                handleCaptureFailure(result.message)
                DisabledPacketCaptureSink.also { pcap = it }
            }
        }
    }

    private fun handleCaptureEvent(expectedSessionId: Long, event: PcapWriterEvent) {
        // Drops events from a capture whose session was replaced or cleared.
        if (sessionId != expectedSessionId) return
        when (event) {
            // Hitting the size limit stops only the capture; shaping goes on, so the status is
            // LIMIT and no error is stored.
            PcapWriterEvent.LimitReached -> {
                captureStatus = PcapCaptureStatus.LIMIT
                captureError = null
                Toast.makeText(this, "抓包已达容量上限，弱网继续运行", Toast.LENGTH_LONG).show()
                refreshCaptureFeedback()
            }
            is PcapWriterEvent.Failed -> handleCaptureFailure(event.message)
        }
    }

    /**
     * Also reached from a rejected open during openTransport, while the phase is still STARTING.
     */
    private fun handleCaptureFailure(message: String) {
        captureStatus = PcapCaptureStatus.FAILED
        captureError = message
        // The logger gets a fixed type string; the message goes only into captureError and the
        // toast.
        sessionLogger?.error(WeakNetworkLogErrorCode.PCAP_FAILED, "PcapCaptureFailure")
        Toast.makeText(this, "抓包失败：$message，弱网继续运行", Toast.LENGTH_LONG).show()
        refreshCaptureFeedback()
    }

    /**
     * The notification is refreshed only while a session is active, but the state is always
     * rebroadcast with the current capture status.
     */
    private fun refreshCaptureFeedback() {
        if (phase != WeakNetworkPhase.IDLE && phase != WeakNetworkPhase.ERROR) {
            startForeground(42, notification(phase.phaseNotificationText()))
        }
        // Delays are omitted here, so this broadcast reports them as unknown until the next delay
        // tick.
        broadcast(phase, input = latestStats.inputPackets, output = latestStats.outputPackets, dropped = latestStats.droppedPackets, unsupported = latestStats.unsupportedProtocols)
    }

    private fun WeakNetworkPhase.phaseNotificationText(): String = when (this) {
        WeakNetworkPhase.STARTING -> "启动中"
        WeakNetworkPhase.RUNNING -> "生效中"
        WeakNetworkPhase.PAUSED -> "已暂停"
        WeakNetworkPhase.STOPPING -> "停止中"
        WeakNetworkPhase.ERROR -> "运行失败"
        WeakNetworkPhase.IDLE -> "已停止"
    }

    /**
     * OFF leaves the base text unchanged; the other statuses add a capture suffix.
     */
    private fun captureNotificationText(base: String): String = when (captureStatus) {
        PcapCaptureStatus.ACTIVE -> "$base · 抓包中"
        PcapCaptureStatus.LIMIT -> "$base · 抓包已达上限"
        PcapCaptureStatus.FAILED -> "$base · 抓包失败"
        PcapCaptureStatus.OFF -> base
    }

    /**
     * VpnService calls this when the system revokes the tunnel, for example when another VPN
     * starts; handling goes through the coordinator before the superclass call.
     */
    override fun onRevoke() {
        lifecycleCoordinator.revoke()
        super.onRevoke()
    }

    override fun onDestroy() {
        lifecycleCoordinator.destroy()
        // shutdownNow runs after the coordinator has released the transport and interrupts a
        // worker thread that is still running.
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Written by the engine's stats callback on the worker thread and read on the main thread;
     * each field is volatile, and the setters are private so only update changes them.
     */
    private class SessionStats {
        @Volatile var inputPackets = 0L
            private set
        @Volatile var outputPackets = 0L
            private set
        @Volatile var droppedPackets = 0L
            private set
        @Volatile var unsupportedProtocols: Set<String> = emptySet()
            private set

        fun update(input: Long, output: Long, dropped: Long, unsupported: Set<String>) {
            inputPackets = input
            outputPackets = output
            droppedPackets = dropped
            unsupportedProtocols = unsupported
        }
    }

    /**
     * A distinct type so toLogErrorCode can map it to VPN_CONFLICT.
     */
    private class OtherVpnDetectedException : IllegalStateException("检测到其他 VPN，请先断开后再启动")

    /**
     * A distinct type so toLogErrorCode can map it to VPN_ESTABLISH_FAILED.
     */
    private class VpnEstablishException : IllegalStateException("系统未建立 VPN 通道")

    private fun TrafficPolicy.toLogConfiguration(): WeakNetworkLogConfiguration =
        WeakNetworkLogConfiguration(
            upDelayMs = upDelayMs,
            upJitterMs = upJitterMs,
            upBandwidthKbps = upBandwidthKbps,
            upRandomLossPercent = upRandomLossPercent,
            upContinuousLossMs = upContinuousLossMs,
            upContinuousLossPacket = upContinuousLossPacket,
            downDelayMs = downDelayMs,
            downJitterMs = downJitterMs,
            downBandwidthKbps = downBandwidthKbps,
            downRandomLossPercent = downRandomLossPercent,
            downContinuousLossMs = downContinuousLossMs,
            downContinuousLossPacket = downContinuousLossPacket,
            networkProtocol = networkProtocol,
        )

    internal fun PacketEngineStats.toLogStats(): WeakNetworkLogStats = WeakNetworkLogStats(
        upPackets = upPackets,
        downPackets = downPackets,
        upBytes = upBytes,
        downBytes = downBytes,
        droppedPackets = droppedPackets,
        unsupportedProtocols = unsupportedProtocols,
    )

    /**
     * Any other exception, including a missing target package when building the tunnel, is logged
     * as PACKET_ENGINE_FAILED.
     */
    private fun Throwable.toLogErrorCode(): WeakNetworkLogErrorCode = when (this) {
        is OtherVpnDetectedException -> WeakNetworkLogErrorCode.VPN_CONFLICT
        is VpnEstablishException -> WeakNetworkLogErrorCode.VPN_ESTABLISH_FAILED
        else -> WeakNetworkLogErrorCode.PACKET_ENGINE_FAILED
    }
}
