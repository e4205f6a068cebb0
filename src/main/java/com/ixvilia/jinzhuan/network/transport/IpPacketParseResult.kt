/*
 * Outcome of parsing one packet: the parsed header, or an unsupported or malformed packet plus
 * reason.
 */
package com.ixvilia.jinzhuan.network.transport

internal sealed class IpPacketParseResult {
    data class Parsed(val packet: IpPacket) : IpPacketParseResult()
    data class Unsupported(val reason: String) : IpPacketParseResult()
    data class Malformed(val reason: String) : IpPacketParseResult()
}
