// Stand-in for the gomobile "tcpstack" library, which no registry serves: the answer queue shared by
// the stand-in engines, plus the Internet checksum they compute.
package tcpstack;

import java.util.concurrent.LinkedBlockingQueue;

/** Packets waiting to be read; once closed, every read returns null at once. */
final class PacketQueue {
    // Put by close so that readers already blocked in take() wake up.
    private static final byte[] CLOSED = new byte[0];

    private final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    void offer(byte[] packet) {
        if (!closed) packets.offer(packet);
    }

    /** Blocks until a packet is queued; null after close. */
    byte[] take() throws InterruptedException {
        if (closed) return null;
        byte[] packet = packets.take();
        if (packet == CLOSED) {
            // Passed on so that every other blocked reader wakes up too.
            packets.offer(CLOSED);
            return null;
        }
        return packet;
    }

    boolean isClosed() {
        return closed;
    }

    void close() {
        closed = true;
        packets.offer(CLOSED);
    }

    /** Ones' complement sum of data[offset, offset + length) folded to 16 bits, added to initial. */
    static int sum(byte[] data, int offset, int length, int initial) {
        int sum = initial;
        for (int i = 0; i + 1 < length; i += 2) {
            sum += ((data[offset + i] & 0xff) << 8) | (data[offset + i + 1] & 0xff);
        }
        if ((length & 1) != 0) sum += (data[offset + length - 1] & 0xff) << 8;
        while ((sum >>> 16) != 0) sum = (sum & 0xffff) + (sum >>> 16);
        return sum;
    }

    /** Writes the checksum of the given sum big-endian at data[at]. */
    static void putChecksum(byte[] data, int at, int sum) {
        int checksum = ~sum & 0xffff;
        data[at] = (byte) (checksum >>> 8);
        data[at + 1] = (byte) checksum;
    }
}
