/*
 * Categories of engine failures sent to the diagnostic callback.
 */
package com.ixvilia.jinzhuan.network

enum class PacketEngineErrorKind {
    ENGINE_FAILED,
    TCP_STACK_FAILED,
    UDP_FORWARD_FAILED,
    ICMP_TRANSPORT_FAILED
}
