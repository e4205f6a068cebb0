/*
 * Bundles the limits for weak-network session logs and rejects invalid ones when constructed.
 */
package com.ixvilia.jinzhuan.storage.logging

internal data class WeakNetworkLogPolicy(
    val maxSessions: Int = 50,
    val maxTotalBytes: Long = 5L * 1024L * 1024L,
    val maxSessionBytes: Long = 1L * 1024L * 1024L,
    val metricIntervalMs: Long = 10_000L,
    val terminalReserveBytes: Long = 8L * 1024L,
) {
    init {
        require(maxSessions > 0)
        require(maxTotalBytes > 0L)
        // A session must keep room for records beyond its terminal reserve.
        require(maxSessionBytes > terminalReserveBytes)
        require(metricIntervalMs > 0L)
        require(terminalReserveBytes > 0L)
    }
}
