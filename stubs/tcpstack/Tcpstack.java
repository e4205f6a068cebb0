// Stand-in for the gomobile "tcpstack" library (a Go TCP/IP stack bound with gomobile), which no
// registry serves: the entry points that create the TCP and ICMP engines.
package tcpstack;

/** Factory of the stack's engines. */
public final class Tcpstack {
    private Tcpstack() {
    }

    /** A TCP engine with no open connections: every SYN is answered with RST+ACK. */
    public static Engine newEngine(Protector protector) {
        return new Engine();
    }

    /** An ICMP engine that answers IPv4 echo requests to reachable hosts. */
    public static IcmpEngine newIcmpEngine(Protector protector) {
        return new IcmpEngine();
    }
}
