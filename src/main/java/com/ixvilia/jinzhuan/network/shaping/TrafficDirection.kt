/*
 * Selects which direction's policy settings and pacing state apply.
 */
package com.ixvilia.jinzhuan.network.shaping

enum class TrafficDirection {
    UP,
    DOWN
}
