/*
 * Final outcome of shaping one packet: forward, drop, or stop after cancellation.
 */
package com.ixvilia.jinzhuan.network.shaping

sealed class ShapeResult {
    object Forward : ShapeResult()

    object Drop : ShapeResult()

    object Cancelled : ShapeResult()
}
