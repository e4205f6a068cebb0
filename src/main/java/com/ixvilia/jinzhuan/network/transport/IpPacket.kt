/*
 * Parsed IP header facts: version, transport protocol, transport header start, length, both
 * addresses.
 */
package com.ixvilia.jinzhuan.network.transport

internal data class IpPacket(
    val version: Int,
    val protocol: IpProtocol,
    val transportOffset: Int,
    val packetLength: Int,
    val sourceAddress: ByteArray,
    val destinationAddress: ByteArray,
)
