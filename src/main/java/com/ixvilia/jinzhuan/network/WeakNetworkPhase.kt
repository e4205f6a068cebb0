/*
 * Lists the lifecycle states a weak-network VPN session moves through.
 */
package com.ixvilia.jinzhuan.network

enum class WeakNetworkPhase {
    IDLE,
    STARTING,
    RUNNING,
    PAUSED,
    STOPPING,
    ERROR,
}
