package com.ixvilia.jinzhuan.network

import com.ixvilia.jinzhuan.network.transport.TcpPacketTransport
import java.io.IOException

@Throws(IOException::class)
internal fun startOwnedTcpTransport(
    transport: TcpPacketTransport,
    onPacket: (ByteArray) -> Unit,
    onFailure: (Throwable) -> Unit
) {
    // Closes the transport when start fails with an exception or linkage error, then rethrows any
    // failure so the caller sees it.
    transport.runCatching {
        start(onPacket, onFailure)
    }.onFailure { failure ->
        if (failure is Exception || failure is LinkageError) {
            transport.close()
        }
        throw failure
    }
}
