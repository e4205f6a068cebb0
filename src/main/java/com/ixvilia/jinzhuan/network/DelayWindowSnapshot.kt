package com.ixvilia.jinzhuan.network

/** Average up and down latency of one window. */
internal data class DelayWindowSnapshot(
    val upDelayMs: Int,
    val downDelayMs: Int
)
