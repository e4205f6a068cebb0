/*
 * Holds one snapshot of a weak-network session: its phase, the target app, delays, protocol
 * support, packet counters and capture status. The defaults give IDLE with no package, zero
 * counters and capture OFF.
 */
package com.ixvilia.jinzhuan.network

import com.ixvilia.jinzhuan.storage.pcap.PcapCaptureStatus

data class WeakNetworkState(
    val phase: WeakNetworkPhase = WeakNetworkPhase.IDLE,
    val packageName: String? = null,
    val appName: String? = null,
    val upDelayMs: Int? = null,
    val downDelayMs: Int? = null,
    val supportedProtocols: Set<String> = emptySet(),
    val unsupportedProtocols: Set<String> = emptySet(),
    val error: String? = null,
    val packetsIn: Long = 0L,
    val packetsOut: Long = 0L,
    val packetsDropped: Long = 0L,
    val captureStatus: PcapCaptureStatus = PcapCaptureStatus.OFF,
    val captureError: String? = null,
)
