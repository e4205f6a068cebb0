/*
 * Record for the log-limit-reached session error; event and code have defaults, so callers give
 * only the timestamp.
 */
package com.ixvilia.jinzhuan.storage.logging

data class LogLimitRecord(
    val event: String = "session_error",
    val timestampMs: Long,
    val code: WeakNetworkLogErrorCode = WeakNetworkLogErrorCode.LOG_LIMIT_REACHED,
) : WeakNetworkLogRecord()
