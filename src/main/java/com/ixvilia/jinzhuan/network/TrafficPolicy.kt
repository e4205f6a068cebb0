/*
 * Holds the per-direction delay, jitter, bandwidth and loss settings of a simulated weak network,
 * plus a code that chooses which protocols it covers; fromJson builds one with clamped values, and
 * the accessors pick the uplink or downlink field.
 */
package com.ixvilia.jinzhuan.network

import kotlin.math.max
import org.json.JSONObject

data class TrafficPolicy(
    val upDelayMs: Int = 0,
    val upJitterMs: Int = 0,
    val upBandwidthKbps: Int = 0,
    val upRandomLossPercent: Int = 0,
    val upContinuousLossMs: Int = 0,
    val upContinuousLossPacket: Int = 0,
    val downDelayMs: Int = 0,
    val downJitterMs: Int = 0,
    val downBandwidthKbps: Int = 0,
    val downRandomLossPercent: Int = 0,
    val downContinuousLossMs: Int = 0,
    val downContinuousLossPacket: Int = 0,
    val networkProtocol: Int = 3,
) {
    /**
     * networkProtocol 1 means TCP only, 2 means UDP only, and 3 means TCP and UDP; ICMP is covered
     * only by 3.
     */
    fun supportsTcp(): Boolean = networkProtocol == 1 || networkProtocol == 3
    fun supportsUdp(): Boolean = networkProtocol == 2 || networkProtocol == 3
    fun supportsIcmp(): Boolean = networkProtocol == 3

    /**
     * delay and jitter turn negative values into 0, while loss returns the stored percentage as it
     * is.
     */
    fun delay(isUplink: Boolean): Int = max(0, if (isUplink) upDelayMs else downDelayMs)

    fun jitter(isUplink: Boolean): Int = max(0, if (isUplink) upJitterMs else downJitterMs)

    fun loss(isUplink: Boolean): Int = if (isUplink) upRandomLossPercent else downRandomLossPercent

    companion object {
        /**
         * Each field is clamped into range and a missing key reads as 0, e.g. "upRandomLoss": 250
         * becomes 100 and -5 becomes 0. Malformed JSON gives null.
         */
        fun fromJson(value: String): TrafficPolicy? {
            val json = runCatching { JSONObject(value) }.getOrNull() ?: return null
            // optInt gives 0 for a missing key or a non-numeric value and truncates decimals, so
            // 12.9 reads as 12 before the clamp.
            fun JSONObject.int(name: String, maximum: Int): Int =
                optInt(name, 0).coerceIn(0, maximum)
            // JSON keys differ from the field names: the DelayShake keys fill the jitter fields.
            // networkProtocol defaults to 3 when missing and is clamped to 1..3, so 0 becomes 1
            // and 7 becomes 3.
            return TrafficPolicy(
                upDelayMs = json.int("upDelay", 60_000),
                upJitterMs = json.int("upDelayShake", 60_000),
                upBandwidthKbps = json.int("upBandwidth", 10_000_000),
                upRandomLossPercent = json.int("upRandomLoss", 100),
                upContinuousLossMs = json.int("upContinuousLoss", 60_000),
                upContinuousLossPacket = json.int("upContinuousLossPacket", 1_000_000),
                downDelayMs = json.int("downDelay", 60_000),
                downJitterMs = json.int("downDelayShake", 60_000),
                downBandwidthKbps = json.int("downBandwidth", 10_000_000),
                downRandomLossPercent = json.int("downRandomLoss", 100),
                downContinuousLossMs = json.int("downContinuousLoss", 60_000),
                downContinuousLossPacket = json.int("downContinuousLossPacket", 1_000_000),
                networkProtocol = json.optInt("networkProtocol", 3).coerceIn(1, 3),
            )
        }
    }
}
