/*
 * Session-end record for an interrupted process, stamped with detectedAtMs instead of a
 * timestampMs field, with event and code defaulted.
 */
package com.ixvilia.jinzhuan.storage.logging

data class ProcessInterruptedRecord(
    val event: String = "session_end",
    val code: WeakNetworkLogErrorCode = WeakNetworkLogErrorCode.PROCESS_INTERRUPTED,
    val detectedAtMs: Long,
) : WeakNetworkLogRecord()
