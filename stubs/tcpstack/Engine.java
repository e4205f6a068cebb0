// Stand-in for the gomobile "tcpstack" library (a Go TCP/IP stack bound with gomobile), which no
// registry serves: a TCP engine with no open connections, so it refuses every connection attempt.
package tcpstack;

/**
 * Takes whole IP packets from the tunnel and returns its answers: a SYN (IPv4 or IPv6) is answered
 * with RST+ACK, as a host with no listening socket does; every other segment is dropped.
 * Reads, writes and close may run on different threads.
 */
public final class Engine {
    private static final int PROTOCOL_TCP = 6;
    private static final int FIN = 0x01;
    private static final int SYN = 0x02;
    private static final int RST = 0x04;
    private static final int ACK = 0x10;
    private static final int HOP_LIMIT = 64;

    private final PacketQueue answers = new PacketQueue();

    Engine() {
    }

    /** Blocks until an answer is ready; null once the engine is closed. */
    public byte[] readPacket() throws Exception {
        return answers.take();
    }

    public void writePacket(byte[] packet) throws Exception {
        if (packet == null || packet.length == 0 || answers.isClosed()) return;
        int version = (packet[0] & 0xff) >>> 4;
        byte[] reset = null;
        if (version == 4 && packet.length >= 20) {
            int headerLength = (packet[0] & 0x0f) * 4;
            int totalLength = Math.min(readShort(packet, 2), packet.length);
            if (packet[9] == PROTOCOL_TCP && headerLength >= 20) {
                reset = resetFor(packet, headerLength, totalLength - headerLength, false);
            }
        } else if (version == 6 && packet.length >= 40) {
            int payloadLength = Math.min(readShort(packet, 4), packet.length - 40);
            if (packet[6] == PROTOCOL_TCP) reset = resetFor(packet, 40, payloadLength, true);
        }
        if (reset != null) answers.offer(reset);
    }

    public void close() {
        answers.close();
    }

    /** The RST+ACK answering the SYN at packet[tcp], or null when the segment is not a plain SYN. */
    private static byte[] resetFor(byte[] packet, int tcp, int segmentLength, boolean ipv6) {
        if (segmentLength < 20) return null;
        int flags = packet[tcp + 13] & 0xff;
        if ((flags & (SYN | ACK | RST)) != SYN) return null;
        int dataOffset = ((packet[tcp + 12] & 0xff) >>> 4) * 4;
        if (dataOffset < 20 || dataOffset > segmentLength) return null;
        // SEG.SEQ + SEG.LEN (RFC 793): the SYN, any data and a FIN each take sequence space.
        long ack = readInt(packet, tcp + 4) + 1 + (segmentLength - dataOffset) + ((flags & FIN) != 0 ? 1 : 0);

        int ipLength = ipv6 ? 40 : 20;
        byte[] reset = new byte[ipLength + 20];
        int addressOffset;
        int addressLength;
        if (ipv6) {
            reset[0] = 0x60;
            writeShort(reset, 4, 20);
            reset[6] = PROTOCOL_TCP;
            reset[7] = HOP_LIMIT;
            System.arraycopy(packet, 24, reset, 8, 16);
            System.arraycopy(packet, 8, reset, 24, 16);
            addressOffset = 8;
            addressLength = 32;
        } else {
            reset[0] = 0x45;
            writeShort(reset, 2, reset.length);
            reset[8] = HOP_LIMIT;
            reset[9] = PROTOCOL_TCP;
            System.arraycopy(packet, 16, reset, 12, 4);
            System.arraycopy(packet, 12, reset, 16, 4);
            PacketQueue.putChecksum(reset, 10, PacketQueue.sum(reset, 0, 20, 0));
            addressOffset = 12;
            addressLength = 8;
        }

        int out = ipLength;
        System.arraycopy(packet, tcp + 2, reset, out, 2);
        System.arraycopy(packet, tcp, reset, out + 2, 2);
        writeInt(reset, out + 8, ack);
        reset[out + 12] = 0x50;
        reset[out + 13] = (byte) (RST | ACK);
        // Pseudo-header: addresses, protocol and TCP length, then the segment itself.
        int sum = PacketQueue.sum(reset, addressOffset, addressLength, PROTOCOL_TCP + 20);
        PacketQueue.putChecksum(reset, out + 16, PacketQueue.sum(reset, out, 20, sum));
        return reset;
    }

    private static int readShort(byte[] data, int at) {
        return ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
    }

    private static long readInt(byte[] data, int at) {
        return ((long) readShort(data, at) << 16) | readShort(data, at + 2);
    }

    private static void writeShort(byte[] data, int at, int value) {
        data[at] = (byte) (value >>> 8);
        data[at + 1] = (byte) value;
    }

    private static void writeInt(byte[] data, int at, long value) {
        writeShort(data, at, (int) (value >>> 16) & 0xffff);
        writeShort(data, at + 2, (int) value & 0xffff);
    }
}
