/*
 * Logs a session start with its id, optional package and app names, and the configuration, tagged
 * session_start.
 */
package com.ixvilia.jinzhuan.storage.logging

data class SessionStartRecord(
    val event: String = "session_start",
    val timestampMs: Long,
    val sessionId: Long,
    val packageName: String?,
    val appName: String?,
    val config: WeakNetworkLogConfiguration,
) : WeakNetworkLogRecord()
