/*
 * Sealed outcome of dispatching one packet: accepted with no reply, a reply packet to write back
 * to TUN, or an unsupported protocol.
 */
package com.ixvilia.jinzhuan.network.transport

internal sealed class DispatchResult {
    /** 包已被接受处理，无需写回任何回包。 */
    object Accepted : DispatchResult()

    /** 本地协议栈产生的回包，需写回 TUN */
    data class Response(val packet: ByteArray?) : DispatchResult()

    /** 当前包所属的协议不受支持 */
    data class Unsupported(val protocol: String) : DispatchResult()
}
