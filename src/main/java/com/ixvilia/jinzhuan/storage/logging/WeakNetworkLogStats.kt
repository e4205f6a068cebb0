/*
 * Holds packet, byte, drop and unsupported-protocol counters for weak-network traffic, with plus
 * to merge two snapshots.
 */
package com.ixvilia.jinzhuan.storage.logging

internal data class WeakNetworkLogStats(
    val upPackets: Long = 0,
    val downPackets: Long = 0,
    val upBytes: Long = 0,
    val downBytes: Long = 0,
    val droppedPackets: Long = 0,
    val unsupportedProtocols: Set<String> = emptySet(),
) {
    /**
     * Sums each counter and unions protocol names, so a name on both sides appears once; for
     * example, 3 and 4 up packets give 7.
     */
    operator fun plus(other: WeakNetworkLogStats): WeakNetworkLogStats =
        WeakNetworkLogStats(
            upPackets = upPackets + other.upPackets,
            downPackets = downPackets + other.downPackets,
            upBytes = upBytes + other.upBytes,
            downBytes = downBytes + other.downBytes,
            droppedPackets = droppedPackets + other.droppedPackets,
            unsupportedProtocols = unsupportedProtocols + other.unsupportedProtocols,
        )
}
