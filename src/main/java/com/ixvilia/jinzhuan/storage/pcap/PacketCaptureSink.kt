/*
 * Destination for captured packets: write takes each packet's bytes, and close ends the capture.
 */
package com.ixvilia.jinzhuan.storage.pcap

interface PacketCaptureSink {
    fun write(packet: ByteArray)
    fun close()
}
