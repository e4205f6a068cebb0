/*
 * Outcome of deleteAll: the counts, the stats afterwards, and whether an active session blocked
 * it.
 */
package com.ixvilia.jinzhuan.storage.pcap

data class PcapDeleteResult(
    val deletedCount: Int,
    val failedCount: Int,
    val stats: PcapStorageStats,
    val blockedByActiveSession: Boolean = false,
)
