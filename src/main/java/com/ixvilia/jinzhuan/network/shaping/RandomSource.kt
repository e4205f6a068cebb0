/*
 * Injectable bounded random integer source; DEFAULT delegates to kotlin.random.Random.
 */
package com.ixvilia.jinzhuan.network.shaping

import kotlin.random.Random

fun interface RandomSource {
    fun nextInt(bound: Int): Int

    companion object {
        val DEFAULT = RandomSource { bound -> Random.nextInt(bound) }
    }
}
