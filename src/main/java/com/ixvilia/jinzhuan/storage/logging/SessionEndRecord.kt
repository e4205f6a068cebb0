/*
 * Summary of a finished session: its duration and outcome code, packet and byte totals for each
 * direction, dropped packets, unsupported protocols, average delays and error counts per code.
 */
package com.ixvilia.jinzhuan.storage.logging

data class SessionEndRecord(
    val event: String = "session_end",
    val timestampMs: Long,
    val durationMs: Long,
    val code: WeakNetworkLogErrorCode,
    val exceptionType: String?,
    val upPackets: Long,
    val downPackets: Long,
    val upBytes: Long,
    val downBytes: Long,
    val droppedPackets: Long,
    val unsupportedProtocols: List<String>,
    val averageUpDelayMs: Double?,
    val averageDownDelayMs: Double?,
    val errors: List<ErrorCountRecord>,
) : WeakNetworkLogRecord()
