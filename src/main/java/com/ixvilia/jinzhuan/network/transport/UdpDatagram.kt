/*
 * Holds one UDP datagram's IP version, address bytes, ports and payload.
 */
package com.ixvilia.jinzhuan.network.transport

data class UdpDatagram(
    val version: Int,
    val sourceAddress: ByteArray,
    val destinationAddress: ByteArray,
    val sourcePort: Int,
    val destinationPort: Int,
    val payload: ByteArray
)
