/*
 * Measures UDP loss and round-trip time to the node gateway through the active VPN network, or
 * hands the run to PublicUdp6 when gateway addresses are given. measure drives the run: an INVITE
 * handshake with growing receive windows, thirty spaced probes, then END requests until the server
 * returns a bitmap of which probes it received. receiveFor is the single receive loop and fills
 * the shared ready, mask and rtt state as replies come in. cancel may be called from another
 * thread and relies on measure having published its socket and thread in the volatile fields.
 */
package app.cyneno.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

final class PathQuality {
  /**
   * Every datagram starts with this 4-byte value, then the 8 run bytes and a 1-byte kind or sample
   * index, so the header is 13 bytes.
   */
  private static final int COOKIE = 0x4c505131;
  /**
   * Control kinds sit above the sample indices 0..29, so one byte can carry either.
   */
  private static final int KIND_INVITE = 253;
  private static final int KIND_END = 254;
  /**
   * Must stay at most 32, since the server's receipt is a 32-bit bitmap with one bit per sample.
   */
  private static final int SAMPLE_COUNT = 30;
  // Receive windows for successive INVITE attempts.
  private static final int[] INVITE_WINDOWS_MS = {280, 500, 900, 1500, 1800, 2200};

  /**
   * Random per-instance tag; a reply that doesn't echo it belongs to another run and is dropped.
   */
  private final byte[] run = new byte[8];
  private final int[] sizes;
  private final int offset;
  private final long[] sent = new long[SAMPLE_COUNT];
  private final long[] rtt = new long[SAMPLE_COUNT];
  /**
   * Stays -1 until an END reply arrives; it then holds the unsigned 32-bit receipt, so it is never
   * negative again.
   */
  private long mask = -1;
  private boolean ready;
  private volatile boolean cancelled;
  private volatile DatagramSocket connection;
  private volatile HttpURLConnection tcpCheck;
  private volatile Thread runner;

  PathQuality(boolean sizeProbe) {
    new SecureRandom().nextBytes(run);
    sizes = sizeProbe ? new int[] {128, 1200, 1320} : new int[] {128, 1200};
    // With the size probe, the rotation starts at a random size so no size is tied to fixed sample
    // indices; otherwise sample 0 is 128 bytes.
    offset = sizeProbe
        ? (run[0] & 0xff) % sizes.length
        : 0;
  }

  /**
   * With three sizes and offset 2, sample 0 is 1320 bytes, sample 1 is 128 and sample 2 is 1200.
   * Both send and the echo length check use this, so they always agree.
   */
  private int sizeOf(int sample) {
    return sizes[(sample + offset) % sizes.length];
  }

  void cancel() {
    // Set first so measure sees it once the blocking call it is in returns.
    cancelled = true;
    DatagramSocket socket = connection;
    if (socket != null) {
      // closing the socket unblocks a pending receive.
      socket.close();
    }
    HttpURLConnection open = tcpCheck;
    if (open != null) {
      open.disconnect();
    }
    // Interrupting the measuring thread also ends waits that don't involve the socket, such as the
    // lookup Future in PublicUdp6.
    Thread current = runner;
    if (current != null) {
      current.interrupt();
    }
  }

  /**
   * Control packets are 17 bytes, leaving 4 zero bytes after the header; probes are zero-padded to
   * their rotated size.
   */
  private void send(DatagramSocket socket, int sample, int size) throws Exception {
    byte[] packet = new byte[size];
    ByteBuffer output = ByteBuffer.wrap(packet);
    output.putInt(COOKIE).put(run).put((byte) sample);
    socket.send(new DatagramPacket(packet, size));
  }

  /**
   * Reads replies until wait ms pass, or returns early once a reply of kind waitingFor arrives; -1
   * matches no kind, so the full window is used. The socket timeout is reset to the remaining time
   * on each pass, so the whole call keeps one deadline.
   */
  private void receiveFor(DatagramSocket socket, int wait, int waitingFor) throws Exception {
    long deadline = SystemClock.elapsedRealtime() + wait;
    byte[] packet = new byte[1400];
    while (true) {
      int remaining = (int) (deadline - SystemClock.elapsedRealtime());
      if (remaining <= 0) {
        return;
      }
      socket.setSoTimeout(remaining);
      DatagramPacket datagram = new DatagramPacket(packet, packet.length);
      try {
        socket.receive(datagram);
      } catch (SocketTimeoutException ignored) {
        return;
      }
      // Anything shorter can't hold the 13-byte header.
      if (datagram.getLength() < 13) {
        continue;
      }
      ByteBuffer input = ByteBuffer.wrap(packet);
      if (input.getInt() != COOKIE) {
        continue;
      }
      boolean sameRun = true;
      for (byte expected : run) {
        if (input.get() != expected) {
          sameRun = false;
        }
      }
      if (!sameRun) {
        continue;
      }
      int reply = input.get() & 0xff;
      // Control replies must be exactly 17 bytes. A control reply that isn't the awaited kind
      // still updates its state, and the loop keeps reading.
      if (reply == KIND_INVITE && datagram.getLength() == 17) {
        ready = true;
        if (reply == waitingFor) {
          return;
        }
        continue;
      }
      if (reply == KIND_END && datagram.getLength() == 17) {
        // Bit i set means the server received sample i.
        mask = Integer.toUnsignedLong(input.getInt());
        if (reply == waitingFor) {
          return;
        }
        continue;
      }
      // An echo counts only for a sample already sent, not yet measured, and with exactly the size
      // sent, so duplicate or truncated echoes are ignored.
      if (reply < SAMPLE_COUNT && sent[reply] != 0 && rtt[reply] == 0
          && datagram.getLength() == sizeOf(reply)) {
        // Clamped to 1 ms because 0 in rtt means no echo.
        rtt[reply] = Math.max(1, SystemClock.elapsedRealtime() - sent[reply]);
      }
    }
  }

  /**
   * Checks over HTTP whether the gateway answers at all; used only to word the error when no
   * INVITE reply came. Publishing the connection in tcpCheck lets cancel abort it. Any status code
   * counts as an answer, and an IOException counts as none.
   */
  private boolean gatewayResponds(Network network) {
    HttpURLConnection open = null;
    try {
      open = NodeGateway.open(network, "self");
      tcpCheck = open;
      if (cancelled) {
        return false;
      }
      return open.getResponseCode() >= 100;
    } catch (IOException ignored) {
      return false;
    } finally {
      if (open != null) {
        open.disconnect();
      }
      tcpCheck = null;
    }
  }

  JSONObject measure(ConnectivityManager connectivity, Runnable afterPing, boolean samples,
      JSONArray gatewayAddresses) throws Exception {
    // Offset from elapsed-realtime to wall-clock time, used to turn send times into epoch
    // milliseconds in the samples.
    long mapOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    try (DatagramSocket socket = new DatagramSocket()) {
      connection = socket;
      runner = Thread.currentThread();
      if (cancelled) {
        throw new VpnController.UserError("测量已取消。");
      }
      // The public IPv6 path is measured on this same socket, so cancel still reaches it.
      if (gatewayAddresses != null) {
        return new PublicUdp6()
            .measure(connectivity, socket, gatewayAddresses, afterPing, samples);
      }
      Network active = connectivity.getActiveNetwork();
      NetworkCapabilities capabilities = active == null ? null
          : connectivity.getNetworkCapabilities(active);
      if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        throw new VpnController.UserError("东京探测地址未走 VPN 网卡。");
      }
      var gateway = InetAddress.getByName(NodeGateway.HOST);
      active.bindSocket(socket);
      socket.connect(gateway, 8788);
      LinkProperties properties = connectivity.getLinkProperties(active);
      // The local address the socket picked must belong to the VPN network, otherwise the probe
      // would not leave through the tunnel.
      if (properties == null || properties.getLinkAddresses().stream()
          .noneMatch(address -> address.getAddress().equals(socket.getLocalAddress()))) {
        throw new VpnController.UserError("东京探测地址未走 VPN 网卡。");
      }

      // Six INVITEs with windows from 280 to 2200 ms, about 7.2 s at most; the loop stops as soon
      // as a reply sets ready.
      for (int window : INVITE_WINDOWS_MS) {
        send(socket, KIND_INVITE, 17);
        receiveFor(socket, window, KIND_INVITE);
        if (ready) {
          break;
        }
      }
      if (!ready) {
        // The error text depends on whether the gateway answered over HTTP and whether the default
        // network is still the one measured.
        boolean gatewayOpen = gatewayResponds(active);
        if (cancelled) {
          throw new VpnController.UserError("测量已取消。");
        }
        if (active.equals(connectivity.getActiveNetwork())) {
          throw new VpnController.UserError(
                  gatewayOpen
                      ? "节点管理页有响应，UDP 探测未收到应答。本轮没有丢包数据。"
                      : "在当前 VPN 内，节点管理页和 UDP 探测均未收到应答。本轮没有丢包数据。");
        }
        throw new VpnController.UserError("连接已切换，请重新测量。");
      }
      afterPing.run();

      // Sends are about 110 ms apart because receiveFor with -1 always waits out its window;
      // echoes of earlier samples are collected during later windows.
      for (int sample = 0; sample < SAMPLE_COUNT; sample++) {
        sent[sample] = SystemClock.elapsedRealtime();
        send(socket, sample, sizeOf(sample));
        receiveFor(socket, 110, -1);
      }
      // collect late echoes, then ask for the server's receipt until one arrives.
      receiveFor(socket, 720, -1);
      // Up to four END requests, 230 ms each, stopping once mask is set.
      for (int attempt = 0; attempt < 4 && mask < 0; attempt++) {
        send(socket, KIND_END, 17);
        receiveFor(socket, 230, KIND_END);
      }
      if (mask < 0) {
        throw new VpnController.UserError("未收到服务端回执，本次无法区分上下行丢包。");
      }
      if (!active.equals(connectivity.getActiveNetwork())) {
        throw new VpnController.UserError("连接已切换，请重新测量。");
      }

      // Only samples present in the server's bitmap are counted, so an echo for a sample missing
      // from it is left out of the statistics.
      ArrayList<Long> measured = new ArrayList<>();
      int arrived = 0;
      for (int sample = 0; sample < SAMPLE_COUNT; sample++) {
        if ((mask & (1L << sample)) != 0) {
          arrived++;
          if (rtt[sample] > 0) {
            measured.add(rtt[sample]);
          }
        }
      }
      Collections.sort(measured);
      int echoed = measured.size();
      // Median takes index (n-1)/2, the lower middle, so 20 echoes gives index 9. p95 takes
      // ceil(n*0.95)-1, so 20 echoes gives index 18 and 1 echo gives index 0.
      JSONObject result = new JSONObject()
          .put("sent", SAMPLE_COUNT)
          .put("arrived", arrived)
          .put("echoed", echoed)
          .put("median", echoed == 0 ? JSONObject.NULL : measured.get((echoed - 1) / 2))
          .put(
              "p95",
              echoed == 0 ? JSONObject.NULL : measured.get((int) Math.ceil(echoed * 0.95) - 1));
      if (samples) {
        JSONArray values = new JSONArray();
        for (int sample = 0; sample < sent.length; sample++) {
          JSONObject item =
              new JSONObject()
                  .put("at", mapOffset + sent[sample])
                  .put("arrived", (mask & (1L << sample)) != 0);
          item.put("rtt", rtt[sample] > 0 ? rtt[sample] : JSONObject.NULL);
          // The packet size is reported only in the three-size probe mode.
          if (sizes.length == 3) {
            item.put("bytes", sizeOf(sample));
          }
          values.put(item);
        }
        result.put("samples", values);
      }
      return result;
    } finally {
      // Cleared so a later cancel neither closes a finished socket nor interrupts this thread in
      // unrelated work.
      connection = null;
      runner = null;
    }
  }
}
