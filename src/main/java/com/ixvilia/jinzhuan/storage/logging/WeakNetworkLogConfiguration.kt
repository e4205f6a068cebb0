/*
 * Holds the uplink and downlink settings (delay, jitter, bandwidth, random loss percent, and
 * continuous loss by time and by packet count) plus a protocol code.
 */
package com.ixvilia.jinzhuan.storage.logging

data class WeakNetworkLogConfiguration(
    val upDelayMs: Int,
    val upJitterMs: Int,
    val upBandwidthKbps: Int,
    val upRandomLossPercent: Int,
    val upContinuousLossMs: Int,
    val upContinuousLossPacket: Int,
    val downDelayMs: Int,
    val downJitterMs: Int,
    val downBandwidthKbps: Int,
    val downRandomLossPercent: Int,
    val downContinuousLossMs: Int,
    val downContinuousLossPacket: Int,
    val networkProtocol: Int,
)
