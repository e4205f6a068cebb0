/*
 * Holds one snapshot of a session's packet, byte and drop counts, delays, window throughput and
 * error counts as a log record tagged session_metric by default.
 */
package com.ixvilia.jinzhuan.storage.logging

/**
 * The average delays are nullable, so a snapshot can carry no delay value while the counters still
 * hold numbers.
 */
data class SessionMetricRecord(
    val event: String = "session_metric",
    val timestampMs: Long,
    val elapsedMs: Long,
    val upPackets: Long,
    val downPackets: Long,
    val upBytes: Long,
    val downBytes: Long,
    val droppedPackets: Long,
    val unsupportedProtocols: List<String>,
    val averageUpDelayMs: Double?,
    val averageDownDelayMs: Double?,
    val windowUpKbps: Double,
    val windowDownKbps: Double,
    val errors: List<ErrorCountRecord>,
) : WeakNetworkLogRecord()
