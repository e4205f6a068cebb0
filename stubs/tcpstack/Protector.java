// Stand-in for the gomobile "tcpstack" library (a Go TCP/IP stack bound with gomobile), which no
// registry serves: the callback through which the stack asks the VPN service to protect a socket.
package tcpstack;

/** Protects the socket with the given file descriptor from the VPN; true when it was protected. */
public interface Protector {
    boolean protect(long fd);
}
