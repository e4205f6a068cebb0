/*
 * A sink that discards every packet and ignores close.
 */
package com.ixvilia.jinzhuan.storage.pcap

object DisabledPacketCaptureSink : PacketCaptureSink {
    override fun write(packet: ByteArray) = Unit
    override fun close() = Unit
}
