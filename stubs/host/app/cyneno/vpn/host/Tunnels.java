// Host part (stand-in for the tun device that Android's VpnService.Builder.establish creates): a
// FIFO that the app's descriptor reads, whose other end the host holds and writes the apps'
// traffic into. The VPN network stands while the descriptor is open.
package app.cyneno.vpn.host;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.robolectric.shadow.api.Shadow;

final class Tunnels {
  private static ParcelFileDescriptor current;
  private static File fifo;
  private static OutputStream apps;

  private Tunnels() {}

  static synchronized ParcelFileDescriptor establish() throws Exception {
    close();
    fifo = new File(Files.createTempDirectory("tun").toFile(), "tun0");
    if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
      throw new IOException("mkfifo failed");
    }
    current = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
    Networks.vpn(true, "tun0");
    return current;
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
