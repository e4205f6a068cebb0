/*
 * Turns a raw IPv4 or IPv6 packet byte array into an IpPacket, or into a Malformed or Unsupported
 * result carrying a short reason string. parse dispatches on the version nibble. The IPv4 path
 * reads only the fixed header. The IPv6 path also matches the payload length field against the
 * array size, walks hop-by-hop and destination options headers, and checks TCP or UDP header
 * sizes. Addresses are copied into new arrays, and transportOffset marks where the transport
 * header begins.
 */
package com.ixvilia.jinzhuan.network.transport

internal object IpPacketParser {
    private const val IPV4_MIN_HEADER_LENGTH = 20
    private const val IPV6_HEADER_LENGTH = 40
    private const val TCP_MIN_HEADER_LENGTH = 20
    private const val UDP_HEADER_LENGTH = 8
    private const val MAX_IPV6_EXTENSION_HEADERS = 8

    private const val HOP_BY_HOP = 0
    private const val ICMP = 1
    private const val TCP = 6
    private const val UDP = 17
    private const val ROUTING = 43
    private const val FRAGMENT = 44
    private const val ESP = 50
    private const val AH = 51
    private const val ICMPV6 = 58
    private const val NO_NEXT_HEADER = 59
    private const val DESTINATION_OPTIONS = 60

    /**
     * Next-header values that make an IPv6 packet Unsupported; ICMPv6 gets its own reason string.
     */
    private val UNSUPPORTED_IPV6_HEADERS = setOf(
        ROUTING,
        FRAGMENT,
        ESP,
        AH,
        ICMPV6,
        NO_NEXT_HEADER,
    )

    fun parse(packet: ByteArray): IpPacketParseResult {
        // An empty array has no version byte to read.
        if (packet.isEmpty()) return IpPacketParseResult.Malformed("IP:malformed")

        // The IP version lives in the upper nibble of the first byte.
        return when (packet[0].toInt().ushr(4)) {
            4 -> parseIpv4(packet)
            6 -> parseIpv6(packet)
            else -> IpPacketParseResult.Malformed("IP:malformed")
        }
    }

    /**
     * IPv4 keeps any protocol number, including Other, and takes packetLength from the array size
     * rather than a header field.
     */
    private fun parseIpv4(packet: ByteArray): IpPacketParseResult {
        // Ensures bytes 9 and 12 to 19 exist before they are read below.
        if (packet.size < IPV4_MIN_HEADER_LENGTH) {
            return IpPacketParseResult.Malformed("IP:malformed")
        }

        // The low nibble counts 4-byte words, so 0x45 gives 20 and 0x46 gives 24 with options.
        val headerLength = (packet[0].toInt() and 0x0f) * 4
        if (headerLength < IPV4_MIN_HEADER_LENGTH || headerLength > packet.size) {
            return IpPacketParseResult.Malformed("IP:malformed")
        }

        return IpPacketParseResult.Parsed(
            IpPacket(
                version = 4,
                protocol = protocol(packet[9].toInt() and 0xff),
                transportOffset = headerLength,
                packetLength = packet.size,
                sourceAddress = packet.copyOfRange(12, 16),
                destinationAddress = packet.copyOfRange(16, 20),
            )
        )
    }

    private fun parseIpv6(packet: ByteArray): IpPacketParseResult {
        if (packet.size < IPV6_HEADER_LENGTH) {
            return IpPacketParseResult.Malformed("IPv6:malformed")
        }

        // The header's payload length excludes the fixed 40 bytes; a value of 20 requires exactly
        // 60 bytes.
        val packetLength = IPV6_HEADER_LENGTH + u16(packet, 4)
        if (packetLength != packet.size) {
            return IpPacketParseResult.Malformed("IPv6:malformed")
        }

        var nextHeader = packet[6].toInt() and 0xff
        var offset = IPV6_HEADER_LENGTH
        var extensionHeaders = 0

        // Skip hop-by-hop and destination options headers; their length byte
        // counts 8-octet units not including the first one.
        while (nextHeader == HOP_BY_HOP || nextHeader == DESTINATION_OPTIONS) {
            // Running past eight headers, or lacking the two bytes for next header and length,
            // yields Unsupported rather than Malformed.
            if (extensionHeaders >= MAX_IPV6_EXTENSION_HEADERS || offset + 2 > packetLength) {
                return IpPacketParseResult.Unsupported("IPv6:extension")
            }

            // A length byte of 0 means 8 bytes and 1 means 16.
            val extensionLength = ((packet[offset + 1].toInt() and 0xff) + 1) * 8
            if (extensionLength < 8 || offset + extensionLength > packetLength) {
                return IpPacketParseResult.Malformed("IPv6:malformed")
            }

            // The next header type is read from this extension's first byte before offset moves
            // past it.
            nextHeader = packet[offset].toInt() and 0xff
            offset += extensionLength
            extensionHeaders += 1
        }

        if (nextHeader in UNSUPPORTED_IPV6_HEADERS) {
            return IpPacketParseResult.Unsupported(if (nextHeader == ICMPV6) "ICMPv6" else "IPv6:$nextHeader")
        }

        val protocol = protocol(nextHeader)
        // Only TCP, UDP and ICMP pass; any other number is reported with its value.
        if (protocol is IpProtocol.Other) {
            return IpPacketParseResult.Unsupported("IPv6:$nextHeader")
        }

        if (offset > packetLength) {
            return IpPacketParseResult.Malformed("IPv6:malformed")
        }

        val payloadLength = packetLength - offset
        if (protocol == IpProtocol.TCP && payloadLength < TCP_MIN_HEADER_LENGTH) {
            return IpPacketParseResult.Malformed("IPv6:malformed")
        }
        // The UDP length field at offset + 4 must cover all remaining bytes, so an 8-byte header
        // plus 12 data bytes needs 20.
        if (protocol == IpProtocol.UDP && (payloadLength < UDP_HEADER_LENGTH || u16(packet, offset + 4) != payloadLength)) {
            return IpPacketParseResult.Malformed("IPv6:malformed")
        }

        return IpPacketParseResult.Parsed(
            IpPacket(
                version = 6,
                protocol = protocol,
                transportOffset = offset,
                packetLength = packetLength,
                sourceAddress = packet.copyOfRange(8, 24),
                destinationAddress = packet.copyOfRange(24, 40),
            )
        )
    }

    /**
     * Unknown protocol numbers are wrapped in Other so callers still see the value.
     */
    private fun protocol(number: Int): IpProtocol =
        when (number) {
            TCP -> IpProtocol.TCP
            UDP -> IpProtocol.UDP
            ICMP -> IpProtocol.ICMP
            else -> IpProtocol.Other(number)
        }

    /**
     * Big-endian read of two bytes, so 0x01 then 0x2C gives 300; callers must ensure offset + 1 is
     * in range.
     */
    private fun u16(packet: ByteArray, offset: Int): Int =
        ((packet[offset].toInt() and 0xff) shl 8) or (packet[offset + 1].toInt() and 0xff)
}
