/*
 * Collects traffic, delay and error counts for one VPN session and writes them as records through
 * a writer that the store opens at start. Traffic totals are completedStats plus engineStats: the
 * first sums detached engines, the second is the live engine's latest snapshot. metric writes a
 * windowed record whose rates and average delays cover only the span since the last metric or
 * resume. finish writes one terminal record with whole-session averages. After that,
 * terminalWritten freezes every counter.
 */
package com.ixvilia.jinzhuan.storage.logging

/**
 * 单个弱网 VPN 会话的脱敏汇总计算器。
 */
internal class WeakNetworkSessionLogger private constructor(
  private val writer: WeakNetworkLogWriter,
  private val clockMillis: () -> Long,
  private val startedAtMs: Long,
) {
  /**
   * Whole-session delay sums and sample counts feed the end record's averages; the window fields
   * hold the same values since the last window reset.
   */
  private var totalUpDelay = 0L
  private var totalUpDelayCount = 0L
  private var totalDownDelay = 0L
  private var totalDownDelayCount = 0L
  private var windowUpDelay = 0L
  private var windowUpDelayCount = 0L
  private var windowDownDelay = 0L
  private var windowDownDelayCount = 0L
  /**
   * completedStats only grows on detach, while engineStats is replaced, not added to, on each
   * update.
   */
  private var completedStats = WeakNetworkLogStats()
  private var engineStats = WeakNetworkLogStats()
  private var lastWindowStats = WeakNetworkLogStats()
  /**
   * Start of the current rate window, moved by metric and resume.
   */
  private var lastWindowAtMs = clockMillis()
  /**
   * Per-code counts for the whole session; windows never reset them, so each metric record repeats
   * the cumulative counts.
   */
  private val errors = LinkedHashMap<WeakNetworkLogErrorCode, Long>()
  private var terminalWritten = false

  @Synchronized
  fun updateEngineStats(snapshot: WeakNetworkLogStats) {
    if (!terminalWritten) engineStats = snapshot
  }

  @Synchronized
  fun detachEngine(snapshot: WeakNetworkLogStats) {
    if (terminalWritten) return
    engineStats = snapshot
    // Folding and then clearing leaves totalStats unchanged, so the next engine's snapshots start
    // from zero without double counting. Example: completed 100 bytes plus snapshot 40 gives
    // completed 140, engine 0, total still 140.
    completedStats = completedStats + snapshot
    engineStats = WeakNetworkLogStats()
  }

  @Synchronized
  fun recordDelay(upDelayMs: Int?, downDelayMs: Int?) {
    if (terminalWritten) return
    // A null or negative delay adds no sample; each accepted sample goes to both the session sums
    // and the window sums.
    upDelayMs?.takeIf { it >= 0 }?.let { delay ->
      totalUpDelay += delay.toLong(); totalUpDelayCount++
      windowUpDelay += delay.toLong(); windowUpDelayCount++
    }
    downDelayMs?.takeIf { it >= 0 }?.let { delay ->
      totalDownDelay += delay.toLong(); totalDownDelayCount++
      windowDownDelay += delay.toLong(); windowDownDelayCount++
    }
  }

  @Synchronized
  fun pause(snapshot: WeakNetworkLogStats, timestampMs: Long = clockMillis()) {
    // After finish, detachEngine returns early, so the snapshot is no longer folded into the
    // completed totals.
    detachEngine(snapshot)
    writer.writeNormal(SessionLifecycleRecord("session_pause", timestampMs), timestampMs)
  }

  @Synchronized
  fun resume(timestampMs: Long = clockMillis()) {
    if (terminalWritten) return
    // Rebasing here makes the next metric measure only traffic and delays since resume, so the
    // paused span doesn't dilute rates.
    lastWindowStats = totalStats()
    lastWindowAtMs = timestampMs
    resetWindowDelays()
    writer.writeNormal(SessionLifecycleRecord("session_resume", timestampMs), timestampMs)
  }

  @Synchronized
  fun error(
    code: WeakNetworkLogErrorCode,
    exceptionType: String,
    port: Int? = null,
    timestampMs: Long = clockMillis(),
  ) {
    if (terminalWritten) return
    errors[code] = (errors[code] ?: 0L) + 1L
    // Ports outside 1..65535 are logged as null.
    writer.writeNormal(SessionErrorRecord(timestampMs = timestampMs, code = code, exceptionType = exceptionType, port = port?.takeIf { it in 1..65535 }), timestampMs)
  }

  @Synchronized
  fun metric(snapshot: WeakNetworkLogStats, timestampMs: Long = clockMillis()): Boolean {
    if (terminalWritten) return false
    engineStats = snapshot
    val stats = totalStats()
    // Clamped to at least 1 ms so kbps never divides by zero when two metrics share a timestamp.
    val windowMs = (timestampMs - lastWindowAtMs).coerceAtLeast(1L)
    // The window's bytes are the growth since the last window's totals, floored at zero so a drop
    // in totals gives 0, not a negative rate.
    val windowUpBytes = (stats.upBytes - lastWindowStats.upBytes).coerceAtLeast(0L)
    val windowDownBytes = (stats.downBytes - lastWindowStats.downBytes).coerceAtLeast(0L)
    val written = writer.writeNormal(SessionMetricRecord(
      timestampMs = timestampMs,
      elapsedMs = windowMs,
      upPackets = stats.upPackets,
      downPackets = stats.downPackets,
      upBytes = stats.upBytes,
      downBytes = stats.downBytes,
      droppedPackets = stats.droppedPackets,
      unsupportedProtocols = stats.unsupportedProtocols.sorted(),
      averageUpDelayMs = averageDelay(windowUpDelay, windowUpDelayCount),
      averageDownDelayMs = averageDelay(windowDownDelay, windowDownDelayCount),
      windowUpKbps = kbps(windowUpBytes, windowMs),
      windowDownKbps = kbps(windowDownBytes, windowMs),
      errors = errorRecords(),
    ), timestampMs)
    // The window advances even if the writer rejected the record.
    lastWindowStats = stats
    lastWindowAtMs = timestampMs
    resetWindowDelays(); return written
  }
  private fun resetWindowDelays() { windowUpDelay = 0L; windowUpDelayCount = 0L; windowDownDelay = 0L; windowDownDelayCount = 0L }

  @Synchronized
  fun finish(
    code: WeakNetworkLogErrorCode,
    snapshot: WeakNetworkLogStats? = null,
    exceptionType: String? = null,
    timestampMs: Long = clockMillis(),
  ) {
    if (terminalWritten) return
    // A final snapshot replaces the engine stats before the flag is set; without one, the last
    // update is used.
    snapshot?.let { engineStats = it }
    terminalWritten = true
    val stats = totalStats()
    writer.writeTerminal(
      SessionEndRecord(
        timestampMs = timestampMs,
        durationMs = (timestampMs - startedAtMs).coerceAtLeast(0L),
        code = code,
        exceptionType = exceptionType,
        upPackets = stats.upPackets,
        downPackets = stats.downPackets,
        upBytes = stats.upBytes,
        downBytes = stats.downBytes,
        droppedPackets = stats.droppedPackets,
        unsupportedProtocols = stats.unsupportedProtocols.sorted(),
        averageUpDelayMs = averageDelay(totalUpDelay, totalUpDelayCount),
        averageDownDelayMs = averageDelay(totalDownDelay, totalDownDelayCount),
        errors = errorRecords(),
      ),
    )
  }

  private fun totalStats(): WeakNetworkLogStats = completedStats + engineStats
  /**
   * Sorting by enum name makes record order independent of the order errors arrived.
   */
  private fun errorRecords() = errors.entries.sortedBy { it.key.name }
    .map { ErrorCountRecord(it.key, it.value) }

  /**
   * For example, a total of 300 over 3 samples gives 100.0.
   */
  private fun averageDelay(total: Long, count: Long): Double? = if (count == 0L) null else total.toDouble() / count.toDouble()

  /**
   * Bits per millisecond equal kilobits per second; for example, 12,500 bytes in 1,000 ms gives
   * 100.0.
   */
  private fun kbps(bytes: Long, durationMs: Long): Double = bytes.toDouble() * 8.0 / durationMs.toDouble()

  companion object {
    fun start(
      store: WeakNetworkLogStore,
      sessionId: Long,
      packageName: String?,
      appName: String?,
      config: WeakNetworkLogConfiguration,
      clockMillis: () -> Long = { System.currentTimeMillis() },
    ): WeakNetworkSessionLogger? {
      // This time stamps the start record and is the base for durationMs in the end record.
      val startedAtMs = clockMillis()
      val writer = store.openSession(
        SessionStartRecord(
          timestampMs = startedAtMs,
          sessionId = sessionId,
          packageName = packageName,
          appName = appName,
          config = config,
        ),
      ) ?: return null
      // Reached only when the store returned a writer; otherwise start returns null and no logger
      // exists.
      return WeakNetworkSessionLogger(writer, clockMillis, startedAtMs)
    }
  }
}
