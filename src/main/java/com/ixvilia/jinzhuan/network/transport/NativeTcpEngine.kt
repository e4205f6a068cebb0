/*
 * Closeable engine exchanging packets as byte arrays; readPacket may return null.
 */
package com.ixvilia.jinzhuan.network.transport

import java.io.Closeable

internal interface NativeTcpEngine : Closeable {
    fun readPacket(): ByteArray?
    fun writePacket(packet: ByteArray)
}
