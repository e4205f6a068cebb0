/*
 * Creates a NativeTcpEngine from a Protector in the tcpstack package.
 */
package com.ixvilia.jinzhuan.network.transport

import tcpstack.Protector

internal fun interface NativeTcpEngineFactory {
    fun create(protector: Protector): NativeTcpEngine
}
