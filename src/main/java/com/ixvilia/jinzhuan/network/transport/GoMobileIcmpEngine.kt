/*
 * Adapts the tcpstack IcmpEngine to NativeIcmpEngine, forwarding read, write and close unchanged
 * to the wrapped instance.
 */
package com.ixvilia.jinzhuan.network.transport

import tcpstack.IcmpEngine

internal class GoMobileIcmpEngine(
    private val delegate: IcmpEngine,
) : NativeIcmpEngine {
    override fun readPacket(): ByteArray? = delegate.readPacket()

    override fun writePacket(packet: ByteArray) {
        delegate.writePacket(packet)
    }

    override fun close() = delegate.close()
}
