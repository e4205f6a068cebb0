/*
 * Decision made before any waiting: forward in one direction after a sampled delay, drop, or
 * cancelled.
 */
package com.ixvilia.jinzhuan.network.shaping

sealed class ShapingPlan {
    data class Forward(
        val direction: TrafficDirection,
        val delayMs: Int
    ) : ShapingPlan()

    object Drop : ShapingPlan()

    object Cancelled : ShapingPlan()
}
