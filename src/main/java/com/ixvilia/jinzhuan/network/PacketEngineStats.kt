/*
 * Engine counters: up counts packets read from the tun, down counts packets written back to it.
 */
package com.ixvilia.jinzhuan.network

data class PacketEngineStats(
    val upPackets: Long = 0L,
    val downPackets: Long = 0L,
    val upBytes: Long = 0L,
    val downBytes: Long = 0L,
    val droppedPackets: Long = 0L,
    val unsupportedProtocols: Set<String> = emptySet()
)
