// Stand-in for the tunnel library's native WireGuard engine (libwg-go), which can't run here: it
// takes the settings GoBackend hands it and the tun descriptor, reads what the apps send into the
// tun (counted as sent to the peer), and reports those bytes in its statistics. It writes nothing
// back and sends nothing anywhere.
package app.cyneno.vpn.host;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.util.SharedLibraryLoader;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoBackend.class)
public class WireGuardEngine {
  private static final Map<Integer, Run> runs = new HashMap<>();
  private static int nextHandle = 1;

  private static final class Run {
    final String peer;
    final AtomicLong sent = new AtomicLong();
    volatile boolean stopped;
    final ParcelFileDescriptor tun;

    Run(ParcelFileDescriptor tun, String settings) {
      this.tun = tun;
      String key = "";
      for (String line : settings.split("\n")) {
        if (line.startsWith("public_key=") && key.isEmpty()) key = line.substring(11);
      }
      peer = key;
      Thread reader = new Thread(this::read, "wg-tun");
      reader.setDaemon(true);
      reader.start();
    }

    private void read() {
      byte[] packet = new byte[65536];
      try {
        // Not closed here: the descriptor goes with the tun (see wgTurnOff).
        FileInputStream input = new FileInputStream(tun.getFileDescriptor());
        while (!stopped) {
          int waiting = input.available();
          if (waiting <= 0) {
            Thread.sleep(20);
            continue;
          }
          sent.addAndGet(input.read(packet, 0, Math.min(waiting, packet.length)));
        }
      } catch (Exception closed) {
        // the tun was closed
      }
    }
  }

  @Implementation
  protected static synchronized int wgTurnOn(String name, int tunFd, String settings) {
    ParcelFileDescriptor tun = Tunnels.byFd(tunFd);
    if (tun == null) return -1;
    runs.put(nextHandle, new Run(tun, settings));
    return nextHandle++;
  }

  @Implementation
  protected static synchronized void wgTurnOff(int handle) throws Exception {
    Run run = runs.remove(handle);
    if (run == null) return;
    run.stopped = true;
    Tunnels.close();
  }

  @Implementation
  protected static synchronized String wgGetConfig(int handle) {
    Run run = runs.get(handle);
    if (run == null) return null;
    return "public_key=" + run.peer + "\nrx_bytes=0\ntx_bytes=" + run.sent.get()
        + "\nlast_handshake_time_sec=0\nlast_handshake_time_nsec=0\n";
  }

  @Implementation
  protected static int wgGetSocketV4(int handle) {
    return -1;
  }

  @Implementation
  protected static int wgGetSocketV6(int handle) {
    return -1;
  }

  @Implementation
  protected static String wgVersion() {
    return "stand-in";
  }

  /** The library loader: there is no native library to load. */
  @Implements(SharedLibraryLoader.class)
  public static class Loader {
    @Implementation
    protected static void loadSharedLibrary(Context context, String name) {}
  }
}
