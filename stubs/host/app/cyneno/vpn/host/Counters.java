// Host part (stand-in for Android's per-interface traffic counters): this machine's own, from
// /sys/class/net.
package app.cyneno.vpn.host;

import android.net.TrafficStats;

import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class Counters extends ShadowTrafficStats {
  private static long read(String iface, String counter) {
    try {
      return Long.parseLong(Files.readString(
          Path.of("/sys/class/net", iface, "statistics", counter)).trim());
    } catch (Exception unavailable) {
      return -1;
    }
  }

  @Implementation
  protected static long getRxBytes(String iface) {
    return read(iface, "rx_bytes");
  }

  @Implementation
  protected static long getTxBytes(String iface) {
    return read(iface, "tx_bytes");
  }
}
