// Stand-in for the gomobile "tcpstack" library (a Go TCP/IP stack bound with gomobile), which no
// registry serves: an ICMP engine that answers IPv4 echo requests to hosts this device can reach.
package tcpstack;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Takes IPv4 packets from the tunnel; for an echo request whose destination answers
 * InetAddress.isReachable, returns the echo reply. Everything else gets no answer.
 * Reads, writes and close may run on different threads.
 */
public final class IcmpEngine {
    private static final int PROTOCOL_ICMP = 1;
    private static final int ECHO_REQUEST = 8;
    private static final int ECHO_REPLY = 0;
    private static final int REACHABLE_TIMEOUT_MS = 1_000;

    private final PacketQueue answers = new PacketQueue();
    // The reachability check blocks for up to a second, so it runs off the writer's thread.
    private final ExecutorService pinger =
            Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "tcpstack-icmp-ping");
                thread.setDaemon(true);
                return thread;
            });

    IcmpEngine() {
    }

    /** Blocks until a reply is ready; null once the engine is closed. */
    public byte[] readPacket() throws Exception {
        return answers.take();
    }

    public void writePacket(byte[] packet) throws Exception {
        if (packet == null || packet.length < 28 || answers.isClosed()) return;
        int headerLength = (packet[0] & 0x0f) * 4;
        int totalLength = Math.min(((packet[2] & 0xff) << 8) | (packet[3] & 0xff), packet.length);
        if ((packet[0] & 0xf0) != 0x40 || packet[9] != PROTOCOL_ICMP || headerLength < 20
                || totalLength < headerLength + 8 || packet[headerLength] != ECHO_REQUEST) {
            return;
        }
        byte[] source = Arrays.copyOfRange(packet, 12, 16);
        byte[] destination = Arrays.copyOfRange(packet, 16, 20);
        byte[] icmp = Arrays.copyOfRange(packet, headerLength, totalLength);
        try {
            pinger.execute(() -> {
                try {
                    if (InetAddress.getByAddress(destination).isReachable(REACHABLE_TIMEOUT_MS)) {
                        answers.offer(echoReply(source, destination, icmp));
                    }
                } catch (Exception ignored) {
                    // An unreachable or failed check gets no reply, like a lost ping.
                }
            });
        } catch (RejectedExecutionException closedMeanwhile) {
            // close ran since the check above: the request is dropped.
        }
    }

    public void close() {
        answers.close();
        pinger.shutdownNow();
    }

    /** The echo reply from destination to source carrying the request's id, sequence and data. */
    private static byte[] echoReply(byte[] source, byte[] destination, byte[] icmp) {
        byte[] reply = new byte[20 + icmp.length];
        reply[0] = 0x45;
        reply[2] = (byte) (reply.length >>> 8);
        reply[3] = (byte) reply.length;
        reply[8] = 64;
        reply[9] = PROTOCOL_ICMP;
        System.arraycopy(destination, 0, reply, 12, 4);
        System.arraycopy(source, 0, reply, 16, 4);
        PacketQueue.putChecksum(reply, 10, PacketQueue.sum(reply, 0, 20, 0));

        System.arraycopy(icmp, 0, reply, 20, icmp.length);
        reply[20] = ECHO_REPLY;
        reply[21] = 0;
        reply[22] = 0;
        reply[23] = 0;
        PacketQueue.putChecksum(reply, 22, PacketQueue.sum(reply, 20, icmp.length, 0));
        return reply;
    }
}
