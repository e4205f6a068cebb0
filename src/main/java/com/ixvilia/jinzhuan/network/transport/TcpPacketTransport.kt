package com.ixvilia.jinzhuan.network.transport

import java.io.Closeable

/**
 * Packet transport with a single send call that returns nothing, so a refused send cannot be
 * reported through a return value.
 */
interface TcpPacketTransport : Closeable {
    fun start(
        onPacket: (ByteArray) -> Unit,
        onFailure: (Throwable) -> Unit
    )

    fun send(packet: ByteArray)
}
