/*
 * Names the error and stop causes the weak network log can record, from a user stop and VPN
 * failures to reaching the log limit.
 */
package com.ixvilia.jinzhuan.storage.logging

enum class WeakNetworkLogErrorCode {
    USER_STOPPED,
    VPN_ESTABLISH_FAILED,
    PACKET_ENGINE_FAILED,
    TCP_STACK_ERROR,
    UDP_FORWARD_ERROR,
    ICMP_TRANSPORT_ERROR,
    VPN_REVOKED,
    VPN_CONFLICT,
    PCAP_FAILED,
    SESSION_REPLACED,
    SERVICE_DESTROYED,
    PROCESS_INTERRUPTED,
    LOG_LIMIT_REACHED,
}
