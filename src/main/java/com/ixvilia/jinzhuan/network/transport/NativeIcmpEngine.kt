/*
 * Closeable engine that reads and writes whole packets; reads may yield null.
 */
package com.ixvilia.jinzhuan.network.transport

import java.io.Closeable

internal interface NativeIcmpEngine : Closeable {
    fun readPacket(): ByteArray?
    fun writePacket(packet: ByteArray)
}
