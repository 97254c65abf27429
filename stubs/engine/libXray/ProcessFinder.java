// Stand-in for the routing engine's (libXray) callback that names the app (uid) owning a
// connection, for the engine's "process" routing rules.
package libXray;

public interface ProcessFinder {
  int findProcess(String protocol, String source, long sourcePort, String destination,
      long destinationPort);
}
