// Host part (stand-in for Android's per-interface traffic counters): this machine's own, from
// /proc/net/dev, which gives the interfaces of the network namespace that the app runs in.
package app.cyneno.vpn.host;

import android.net.TrafficStats;

import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class Counters extends ShadowTrafficStats {
  /** Column of /proc/net/dev after "IFACE:": 0 is received bytes, 8 is transmitted bytes. */
  private static long read(String iface, int column) {
    try {
      for (String line : Files.readAllLines(Path.of("/proc/net/dev"))) {
        int colon = line.indexOf(':');
        if (colon < 0 || !line.substring(0, colon).trim().equals(iface)) continue;
        return Long.parseLong(line.substring(colon + 1).trim().split("\\s+")[column]);
      }
    } catch (Exception unavailable) {
      // no counters
    }
    return -1;
  }

  @Implementation
  protected static long getRxBytes(String iface) {
    return read(iface, 0);
  }

  @Implementation
  protected static long getTxBytes(String iface) {
    return read(iface, 8);
  }
}
