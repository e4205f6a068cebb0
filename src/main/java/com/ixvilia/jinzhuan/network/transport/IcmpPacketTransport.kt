/*
 * Contract for a closeable ICMP transport: start delivers packets and failures to callbacks; send
 * reports acceptance.
 */
package com.ixvilia.jinzhuan.network.transport

import java.io.Closeable

interface IcmpPacketTransport : Closeable {
    fun start(
        onPacket: (ByteArray) -> Unit,
        onFailure: (Throwable) -> Unit,
    )

    fun send(packet: ByteArray): Boolean
}
