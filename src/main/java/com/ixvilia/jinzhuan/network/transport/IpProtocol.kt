/*
 * Transport protocol of a packet; unknown numbers keep their value.
 */
package com.ixvilia.jinzhuan.network.transport

internal sealed class IpProtocol {
    object TCP : IpProtocol()
    object UDP : IpProtocol()
    object ICMP : IpProtocol()
    data class Other(val number: Int) : IpProtocol()
}
