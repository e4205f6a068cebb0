package com.ixvilia.jinzhuan.network.transport

import java.io.Closeable

/**
 * Packet transport with a single send call that returns nothing, so a refused send can be reported
 * only through onFailure.
 */
interface TcpPacketTransport : Closeable {
    fun start(
        onPacket: (ByteArray) -> Unit,
        onFailure: (Throwable) -> Unit
    )

    fun send(packet: ByteArray)
}
