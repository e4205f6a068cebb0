/*
 * Defines a fixed catalog of named weak-network presets, each pairing an id and a display label
 * with a TrafficPolicy. It also resolves a stored id back to its preset. Lookup walks the catalog
 * in declaration order and returns the first match.
 */
package com.ixvilia.jinzhuan.network

data class WeakNetworkPreset(
    val id: String,
    val displayName: String,
    val policy: TrafficPolicy,
) {
    companion object {
        /**
         * Key name for a preset id in JSON; findById compares only against the id field, never
         * displayName.
         */
        const val JSON_KEY = "presetId"

        /**
         * Each preset passes only some TrafficPolicy arguments, so every omitted field takes
         * TrafficPolicy's default value.
         */
        val catalog = listOf(
            WeakNetworkPreset(
                id = "metro",
                displayName = "地铁网络",
                policy = TrafficPolicy(
                    burstResetMs = 100, burstRecoverMs = 50,
                    maxQueueMs = 1000, memChaosLoss = 3,
                    jitterMs = 5000, reorderTriggerMs = 500,
                    reorderMs = 150, reorderGapThreshold = 80, rateKbps = 2000,
                    inputReorderLoss = 5, inputJitterMs = 5000,
                    inputReorderTriggerMs = 500, inputReorderGapThreshold = 3
                )
            ),
            WeakNetworkPreset(
                id = "high_latency",
                displayName = "高延迟",
                policy = TrafficPolicy(
                    burstResetMs = 500, burstRecoverMs = 100,
                    reorderMs = 500, reorderGapThreshold = 100,
                    inputReorderGapThreshold = 3
                )
            ),
            WeakNetworkPreset(
                id = "low_bandwidth",
                displayName = "低带宽",
                policy = TrafficPolicy(
                    burstResetMs = 50, burstRecoverMs = 10,
                    maxQueueMs = 128,
                    reorderMs = 50, reorderGapThreshold = 10, rateKbps = 512,
                    inputReorderGapThreshold = 3
                )
            ),
        )

        fun findById(id: String?): WeakNetworkPreset? {
            // Null, empty or whitespace-only ids return null at once; otherwise matching is exact
            // and case-sensitive, so "Metro" returns null.
            if (id.isNullOrBlank()) return null
            return catalog.find { it.id == id }
        }
    }
}
