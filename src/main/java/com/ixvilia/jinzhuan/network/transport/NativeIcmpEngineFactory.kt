/*
 * Creates a NativeIcmpEngine from a Protector in the tcpstack package.
 */
package com.ixvilia.jinzhuan.network.transport

import tcpstack.Protector

internal fun interface NativeIcmpEngineFactory {
    fun create(protector: Protector): NativeIcmpEngine
}
