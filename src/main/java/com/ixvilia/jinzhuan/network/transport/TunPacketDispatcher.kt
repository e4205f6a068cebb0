/*
 * Routes a raw IP packet by protocol and returns a DispatchResult saying whether it was accepted,
 * answered or rejected. TCP goes to the TCP transport and ICMP to the ICMP transport; UDP is
 * checked with UdpPacketCodec.parse and then handed to the forwarder function, whose reply is
 * wrapped in Response. TrafficPolicy gates each of these protocols, and a missing transport also
 * leads to Unsupported. ICMP is forwarded only for well-formed, unfragmented IPv4 echo requests.
 */
package com.ixvilia.jinzhuan.network.transport

import com.ixvilia.jinzhuan.network.TrafficPolicy

internal class TunPacketDispatcher(
    private val policy: TrafficPolicy,
    private val tcpTransport: TcpPacketTransport?,
    private val icmpTransport: IcmpPacketTransport?,
    private val udpForwarder: (ByteArray) -> ByteArray?
) {
    fun dispatch(packet: ByteArray): DispatchResult {
        return when (val parsed = IpPacketParser.parse(packet)) {
            is IpPacketParseResult.Unsupported -> DispatchResult.Unsupported(parsed.reason)
            is IpPacketParseResult.Malformed -> DispatchResult.Unsupported(parsed.reason)
            is IpPacketParseResult.Parsed -> dispatchParsed(packet, parsed.packet)
        }
    }

    private fun dispatchParsed(
        packet: ByteArray,
        parsed: IpPacket
    ): DispatchResult =
        when (parsed.protocol) {
            IpProtocol.TCP -> {
                // A disabled policy or a null transport rejects TCP; otherwise the result is
                // Accepted once send returns.
                if (!policy.supportsTcp() || tcpTransport == null) {
                    DispatchResult.Unsupported("TCP")
                } else {
                    tcpTransport.send(packet)
                    DispatchResult.Accepted
                }
            }

            IpProtocol.UDP -> {
                if (!policy.supportsUdp()) {
                    DispatchResult.Unsupported("UDP")
                } else {
                    // Only datagrams that pass the codec's length, fragment and checksum checks
                    // reach the forwarder, and its possibly null reply is passed through
                    // unchanged.
                    if (UdpPacketCodec.parse(packet) == null) {
                        DispatchResult.Unsupported("UDP:malformed")
                    } else {
                        DispatchResult.Response(udpForwarder(packet))
                    }
                }
            }

            IpProtocol.ICMP -> {
                // The version check comes first, so IPv6 ICMP is rejected whatever the policy
                // says.
                if (parsed.version != 4 || !policy.supportsIcmp()) {
                    DispatchResult.Unsupported("ICMP")
                } else {
                    val reason = unsupportedIcmpReason(packet)
                    if (reason != null) {
                        DispatchResult.Unsupported(reason)
                    } else if (icmpTransport?.send(packet) == true) {
                        DispatchResult.Accepted
                    } else {
                        DispatchResult.Unsupported("ICMP")
                    }
                }
            }

            is IpProtocol.Other -> DispatchResult.Unsupported("IP:${parsed.protocol.number}")
        }

    companion object {
        fun protocolOf(packet: ByteArray): IpProtocol? =
            IpPacketParser.parse(packet).let { result ->
                if (result is IpPacketParseResult.Parsed) result.packet.protocol else null
            }

        // Only well-formed, unfragmented IPv4 echo requests pass; anything else yields a reason.
        private fun unsupportedIcmpReason(packet: ByteArray): String? {
            // The low nibble of the first byte is the header length in 32-bit words, so 0x45 gives
            // 20 bytes; at least 8 ICMP header bytes must follow.
            val headerLength = (packet[0].toInt() and 0x0f) * 4
            if (headerLength < 20 || packet.size < headerLength + 8) return "ICMP:malformed"

            val totalLength = u16(packet, 2)
            if (totalLength != packet.size || totalLength < headerLength + 8) return "ICMP:malformed"
            // The mask keeps the more-fragments flag and the fragment offset but not the
            // don't-fragment bit, so every fragment is rejected.
            if ((u16(packet, 6) and 0x3fff) != 0) return "ICMP:malformed"
            // A header with a correct checksum field sums to 0xffff, so recomputing over the whole
            // header, field included, yields 0.
            if (checksum(packet, 0, headerLength) != 0) return "ICMP:malformed"
            if (checksum(packet, headerLength, packet.size - headerLength) != 0) return "ICMP:malformed"

            val type = packet[headerLength].toInt() and 0xff
            val code = packet[headerLength + 1].toInt() and 0xff
            // Type 8 with code 0 is an echo request; any other type is reported by its number.
            return if (type == 8 && code == 0) null else "ICMP:$type"
        }

        private fun u16(packet: ByteArray, offset: Int): Int =
            ((packet[offset].toInt() and 0xff) shl 8) or (packet[offset + 1].toInt() and 0xff)

        /**
         * Adds big-endian 16-bit words, pads an odd last byte with a zero low byte, folds the
         * carries back in and returns the complement.
         */
        private fun checksum(packet: ByteArray, offset: Int, length: Int): Int {
            var sum = 0L
            var cursor = offset
            val end = offset + length
            while (cursor < end) {
                sum += ((packet[cursor].toInt() and 0xff) shl 8) or
                    if (cursor + 1 < end) packet[cursor + 1].toInt() and 0xff else 0
                cursor += 2
            }
            while (sum shr 16 != 0L) {
                sum = (sum and 0xffff) + (sum shr 16)
            }
            return sum.inv().toInt() and 0xffff
        }
    }
}
