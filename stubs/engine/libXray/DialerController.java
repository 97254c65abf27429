// Stand-in for the routing engine's (libXray) socket-protection callback: the engine asks it to
// keep a socket that it opens out of the tunnel.
package libXray;

public interface DialerController {
  boolean protect(long fd);
}
