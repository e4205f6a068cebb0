/*
 * Single session-error record with its code and exception type; port may be null.
 */
package com.ixvilia.jinzhuan.storage.logging

data class SessionErrorRecord(
    val event: String = "session_error",
    val timestampMs: Long,
    val code: WeakNetworkLogErrorCode,
    val exceptionType: String,
    val port: Int?,
) : WeakNetworkLogRecord()
