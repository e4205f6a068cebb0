/*
 * Converts between raw IPv4/IPv6 UDP packets and UdpDatagram values. parse validates the IP and
 * UDP lengths, fragmentation and checksums before it copies out the payload. buildResponse writes
 * a reply packet with the addresses and ports swapped and fills in fresh checksums.
 * isExpectedResponse checks that a socket reply came from the request's destination. All checksums
 * use the shared addWords and fold helpers.
 */
package com.ixvilia.jinzhuan.network.transport

import java.net.InetAddress

object UdpPacketCodec {
    private const val UDP_PROTOCOL = 17
    private const val IPV4_HEADER_LENGTH = 20
    private const val IPV6_HEADER_LENGTH = 40
    private const val UDP_HEADER_LENGTH = 8

    fun parse(packet: ByteArray): UdpDatagram? {
        // Any result other than Parsed, or any protocol other than UDP, gives null.
        val parsed = (IpPacketParser.parse(packet) as? IpPacketParseResult.Parsed)?.packet ?: return null
        if (parsed.protocol != IpProtocol.UDP) return null
        val udpOffset = parsed.transportOffset
        // These checks apply to IPv4 only: the total length must equal the array size, fragments
        // are refused, and the header checksum must verify; udpOffset serves as the header length.
        if (
            parsed.version == 4 &&
            (u16(packet, 2) != packet.size || (u16(packet, 6) and 0x3fff) != 0 || checksum(packet, 0, udpOffset) != 0)
        ) {
            return null
        }
        if (udpOffset + UDP_HEADER_LENGTH > parsed.packetLength) return null
        val udpLength = u16(packet, udpOffset + 4)
        // The UDP length must reach exactly to the packet end; for example, offset 20, length 12
        // and packetLength 32 leave a 4-byte payload.
        if (udpLength < UDP_HEADER_LENGTH || udpOffset + udpLength != parsed.packetLength) return null
        val udpChecksum = u16(packet, udpOffset + 6)
        // A zero checksum means that none was sent, which is accepted for IPv4 but not for IPv6.
        if (parsed.version == 6 && udpChecksum == 0) return null
        if (udpChecksum != 0 && !validUdpChecksum(packet, parsed, udpLength)) return null
        return UdpDatagram(
            version = parsed.version,
            sourceAddress = parsed.sourceAddress,
            destinationAddress = parsed.destinationAddress,
            sourcePort = u16(packet, udpOffset),
            destinationPort = u16(packet, udpOffset + 2),
            payload = packet.copyOfRange(udpOffset + UDP_HEADER_LENGTH, udpOffset + udpLength)
        )
    }

    fun buildResponse(request: UdpDatagram, payload: ByteArray): ByteArray {
        // Fixed headers without options are written, and any version other than 4 is built as
        // IPv6.
        val ipHeaderLength = if (request.version == 4) IPV4_HEADER_LENGTH else IPV6_HEADER_LENGTH
        val udpLength = UDP_HEADER_LENGTH + payload.size
        if (udpLength > 0xffff) {
            throw IllegalArgumentException("UDP payload is too large")
        }
        val packetLength = ipHeaderLength + udpLength
        val packet = ByteArray(packetLength)
        if (request.version == 4) {
            // 0x45 is version 4 with a 5-word header and 0x40 is a TTL of 64; the identification,
            // flags and offset stay zero, and the header checksum is computed last while its field
            // is still zero.
            packet[0] = 0x45
            putU16(packet, 2, packetLength)
            packet[8] = 0x40
            packet[9] = UDP_PROTOCOL.toByte()
            // The request's destination becomes the reply's source, and the same swap is done for
            // the ports below.
            request.destinationAddress.copyInto(packet, 12)
            request.sourceAddress.copyInto(packet, 16)
            putU16(packet, 10, checksum(packet, 0, IPV4_HEADER_LENGTH))
        } else {
            // The traffic class and flow label stay zero; bytes 4–5 carry the UDP length as the
            // payload length, the next header is 17 and the hop limit is 64.
            packet[0] = 0x60
            putU16(packet, 4, udpLength)
            packet[6] = UDP_PROTOCOL.toByte()
            packet[7] = 0x40
            request.destinationAddress.copyInto(packet, 8)
            request.sourceAddress.copyInto(packet, 24)
        }

        putU16(packet, ipHeaderLength, request.destinationPort)
        putU16(packet, ipHeaderLength + 2, request.sourcePort)
        putU16(packet, ipHeaderLength + 4, udpLength)
        payload.copyInto(packet, ipHeaderLength + UDP_HEADER_LENGTH)
        // The checksum field is still zero here, and the pseudo-header must use the same swapped
        // addresses that were written into the packet.
        val computedChecksum = udpChecksum(
            packet = packet,
            udpOffset = ipHeaderLength,
            udpLength = udpLength,
            sourceAddress = request.destinationAddress,
            destinationAddress = request.sourceAddress
        )
        // A computed checksum of zero is transmitted as all ones.
        putU16(packet, ipHeaderLength + 6, if (computedChecksum == 0) 0xffff else computedChecksum)
        return packet
    }

    /**
     * A null address, or one whose bytes differ in value or length from the request's destination,
     * is refused.
     */
    fun isExpectedResponse(request: UdpDatagram, responseAddress: InetAddress?, responsePort: Int): Boolean {
        if (responsePort != request.destinationPort) return false
        val addressBytes = responseAddress?.address ?: return false
        return addressBytes.contentEquals(request.destinationAddress)
    }

    /**
     * With the transmitted checksum included, a correct segment sums to 0xffff.
     */
    private fun validUdpChecksum(packet: ByteArray, parsed: IpPacket, udpLength: Int): Boolean {
        return onesComplementSum(
            packet = packet,
            udpOffset = parsed.transportOffset,
            udpLength = udpLength,
            sourceAddress = parsed.sourceAddress,
            destinationAddress = parsed.destinationAddress
        ) == 0xffffL
    }

    private fun udpChecksum(
        packet: ByteArray,
        udpOffset: Int,
        udpLength: Int,
        sourceAddress: ByteArray,
        destinationAddress: ByteArray
    ): Int =
        onesComplementSum(packet, udpOffset, udpLength, sourceAddress, destinationAddress).inv().toInt() and 0xffff

    // Folded one's-complement sum over the pseudo-header and the UDP segment.
    private fun onesComplementSum(
        packet: ByteArray,
        udpOffset: Int,
        udpLength: Int,
        sourceAddress: ByteArray,
        destinationAddress: ByteArray
    ): Long {
        var sum = 0L
        sum = addWords(sum, sourceAddress, 0, sourceAddress.size)
        sum = addWords(sum, destinationAddress, 0, destinationAddress.size)
        // A 4-byte address selects the IPv4 pseudo-header; for IPv6 the 32-bit length is added as
        // two 16-bit halves.
        sum += if (sourceAddress.size == 4) {
            UDP_PROTOCOL + udpLength
        } else {
            (udpLength ushr 16) + (udpLength and 0xffff) + UDP_PROTOCOL
        }
        sum = addWords(sum, packet, udpOffset, udpLength)
        return fold(sum)
    }

    private fun checksum(packet: ByteArray, offset: Int, length: Int): Int {
        val sum = fold(addWords(0L, packet, offset, length))
        return sum.inv().toInt() and 0xffff
    }

    /**
     * Bytes 01 02 03 add 0x0102 + 0x0300; the sum stays unfolded so that callers can keep adding
     * to it.
     */
    private fun addWords(initial: Long, packet: ByteArray, offset: Int, length: Int): Long {
        var sum = initial
        var cursor = offset
        val end = offset + length
        while (cursor < end) {
            sum += ((packet[cursor].toInt() and 0xff) shl 8) or
                if (cursor + 1 < end) packet[cursor + 1].toInt() and 0xff else 0
            cursor += 2
        }
        return sum
    }

    /**
     * Carries are folded back into the low 16 bits; for example, 0x12345 becomes 0x2346.
     */
    private fun fold(sum: Long): Long {
        var folded = sum
        while (folded shr 16 != 0L) {
            folded = (folded and 0xffff) + (folded shr 16)
        }
        return folded
    }

    private fun u16(packet: ByteArray, offset: Int): Int =
        ((packet[offset].toInt() and 0xff) shl 8) or (packet[offset + 1].toInt() and 0xff)

    /**
     * Writes the low 16 bits big-endian and drops any higher bits.
     */
    private fun putU16(packet: ByteArray, offset: Int, value: Int) {
        packet[offset] = (value shr 8).toByte()
        packet[offset + 1] = value.toByte()
    }
}
