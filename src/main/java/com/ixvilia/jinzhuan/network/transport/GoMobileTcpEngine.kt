/*
 * Adapts the tcpstack Engine to NativeTcpEngine, forwarding each read, write and close directly to
 * the wrapped delegate.
 */
package com.ixvilia.jinzhuan.network.transport

import tcpstack.Engine

internal class GoMobileTcpEngine(
    private val delegate: Engine,
) : NativeTcpEngine {
    override fun readPacket(): ByteArray? = delegate.readPacket()

    override fun writePacket(packet: ByteArray) = delegate.writePacket(packet)

    override fun close() = delegate.close()
}
