// Host part (stand-in for the tun device that Android's VpnService.Builder.establish creates): a
// FIFO that the app's descriptor reads, whose other end the host holds and writes the apps'
// traffic into. The VPN network stands while the descriptor is open. As on a phone, the service
// that established it is bound while it holds it, and a moment longer: Android learns that a VPN
// is gone when its interface goes, a moment after the descriptor closes.
package app.cyneno.vpn.host;

import android.app.Service;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadow.api.Shadow;

final class Tunnels {
  /** How long after its VPN went a service counts as holding it. */
  private static final long NOTICED_NANOS = 1_000_000_000L;
  /** When each service that held a VPN lost it. */
  private static final Map<Service, Long> lost = new WeakHashMap<>();
  private static ParcelFileDescriptor current;
  private static Service holder;
  private static File fifo;
  private static OutputStream apps;

  private Tunnels() {}

  static synchronized ParcelFileDescriptor establish(Service service) throws Exception {
    close();
    holder = service;
    fifo = new File(Files.createTempDirectory("tun").toFile(), "tun0");
    if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
      throw new IOException("mkfifo failed");
    }
    current = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
    Networks.vpn(true, "tun0");
    return current;
  }

  /** Whether service holds the VPN, or lost it too lately for the system to have noticed. */
  static synchronized boolean holds(Service service) {
    Long since = lost.get(service);
    return service == holder || since != null && System.nanoTime() - since < NOTICED_NANOS;
  }

  /** The descriptor that the app was handed for this fd, or null. */
  static synchronized ParcelFileDescriptor byFd(int fd) {
    return current != null && open() && current.getFd() == fd ? current : null;
  }

  private static boolean open() {
    return current.getFileDescriptor().valid();
  }

  /** Drops the VPN network once the app (or the engine it handed the fd to) closed the tun. */
  static synchronized void check() throws Exception {
    if (current != null && !open()) close();
  }

  static synchronized void close() throws Exception {
    if (holder != null) lost.put(holder, System.nanoTime());
    holder = null;
    if (current == null) return;
    if (open()) ((Descriptors) Shadow.extract(current)).release();
    if (apps != null) apps.close();
    apps = null;
    current = null;
    fifo.delete();
    Networks.vpn(false, null);
  }

  /** Apps send bytes into the tunnel: they are written to the tun's other end. */
  static synchronized int send(int bytes) throws Exception {
    check();
    if (current == null) return -1;
    if (apps == null) apps = new FileOutputStream(fifo);
    for (int left = bytes; left > 0; left -= Math.min(left, 1280)) {
      apps.write(new byte[Math.min(left, 1280)]);
    }
    apps.flush();
    return bytes;
  }
}
