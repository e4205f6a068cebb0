/*
 * Record holding only a caller-chosen event name and a timestamp.
 */
package com.ixvilia.jinzhuan.storage.logging

data class SessionLifecycleRecord(
    val event: String,
    val timestampMs: Long,
) : WeakNetworkLogRecord()
