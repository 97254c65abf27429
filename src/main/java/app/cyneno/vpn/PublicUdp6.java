/*
 * Measures UDP round-trip time over the selected VPN's IPv6 path with STUN Binding requests to a
 * public host, and checks that the host sees one of the node's reported public IPv6 addresses.
 * measure parses those addresses, binds and connects the socket through the VPN network, resolves
 * the host on that network, warms up with up to two requests, then sends twelve spaced probes.
 * Every request goes into pending, and receiveUntil matches each reply against it through mapped,
 * recording rtt on the matching Sample. A single-thread executor runs DNS lookups for both measure
 * and browserTargets.
 */
package app.cyneno.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicUdp6 {
  /**
   * The STUN host can be overridden by a system property.
   */
  private static final String HOST = System.getProperty("cyneno.stun", "stun.cloudflare.com");
  private static final int COUNT = 12;
  private static final int SPACING = 300;
  /**
   * A reply later than this many ms after its send leaves rtt null; it is also the wait used for
   * warmups and the last probe.
   */
  private static final int DEADLINE = 1200;

  private static final class Sample {
    /**
     * Set at construction, which send does just before transmitting, so it serves as the send
     * time.
     */
    final long at = SystemClock.elapsedRealtime();
    final byte[] request;
    /**
     * Null until a matching reply arrives within DEADLINE.
     */
    Long rtt;

    Sample(byte[] request) {
      this.request = request;
    }
  }

  private final SecureRandom random = new SecureRandom();
  /**
   * Holds every request sent, warmups included, so a late reply to any of them can still be
   * matched.
   */
  private final ArrayList<Sample> pending = new ArrayList<>();
  /**
   * Public IPv6 addresses the node reported; a reply mapping to any other address aborts the
   * measurement.
   */
  private final Set<InetAddress> expected = new HashSet<>();

  private Sample send(DatagramSocket socket) throws Exception {
    byte[] transaction = new byte[12];
    random.nextBytes(transaction);
    // A 20-byte STUN Binding Request header: message type 0x0001, zero attribute length, the STUN
    // magic cookie and a random 12-byte transaction ID.
    byte[] request = ByteBuffer.allocate(20)
        .putShort((short) 0x0001).putShort((short) 0)
        .putInt(0x2112a442).put(transaction).array();
    Sample sample = new Sample(request);
    pending.add(sample);
    socket.send(new DatagramPacket(request, request.length));
    return sample;
  }

  /**
   * Returns the IPv6 address from a Binding success response to this request, or null. The
   * response must be whole 4-byte words, at most 1024 bytes, with a length field matching its body
   * and the same cookie and transaction ID as the request.
   */
  private static InetAddress mapped(byte[] packet, int length, byte[] request) throws Exception {
    if (length < 20 || length > 1024 || length % 4 != 0) {
      return null;
    }
    ByteBuffer message = ByteBuffer.wrap(packet, 0, length);
    if (message.getShort() != 0x0101 || Short.toUnsignedInt(message.getShort()) != length - 20) {
      return null;
    }
    for (int index = 4; index < 20; index++) {
      if (packet[index] != request[index]) {
        return null;
      }
    }
    InetAddress result = null;
    // Each attribute value is padded to 4 bytes, so a 5-byte value moves the cursor 4 + 8 bytes.
    // An attribute running past the end rejects the whole message.
    for (int cursor = 20; cursor < length; ) {
      int type = Short.toUnsignedInt(message.getShort(cursor));
      int valueLength = Short.toUnsignedInt(message.getShort(cursor + 2));
      int value = cursor + 4;
      if (value + valueLength > length) {
        return null;
      }
      if (type == 0x0020) {
        // Only one XOR-MAPPED-ADDRESS is allowed, and it must be the 20-byte IPv6 form with family
        // byte 2.
        if (result != null || valueLength != 20 || packet[value] != 0 || packet[value + 1] != 2) {
          return null;
        }
        // An X-Port equal to 0x2112 decodes to port 0 and is rejected.
        if (Short.toUnsignedInt(message.getShort(value + 2)) == 0x2112) {
          return null;
        }
        byte[] address = new byte[16];
        for (int index = 0; index < address.length; index++) {
          // The IPv6 address is XORed with the magic cookie and transaction ID, which are bytes
          // 4..19 of the request.
          address[index] = (byte) (packet[value + 4 + index] ^ request[4 + index]);
        }
        result = InetAddress.getByAddress(address);
        if (!(result instanceof Inet6Address)) {
          return null;
        }
      }
      cursor = value + ((valueLength + 3) & ~3);
    }
    // Null when no mapped-address attribute was present.
    return result;
  }

  private void receiveUntil(DatagramSocket socket, long deadline, Sample waitingFor)
      throws Exception {
    // One byte over the 1024 limit, so an oversized datagram shows up as length 1025 and mapped
    // rejects it.
    byte[] packet = new byte[1025];
    // A null waitingFor waits out the whole deadline; otherwise the loop returns once that sample
    // has an rtt.
    while (waitingFor == null || waitingFor.rtt == null) {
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
      if (datagram.getLength() < 20) {
        continue;
      }
      // Each reply is tried against samples still lacking an rtt; the first whose transaction
      // matches takes it and the search stops.
      for (Sample sample : pending) {
        if (sample.rtt != null) {
          continue;
        }
        var address = mapped(packet, datagram.getLength(), sample.request);
        if (address == null) {
          continue;
        }
        if (!expected.contains(address)) {
          throw new VpnController.UserError("公网 UDP 测点看到的 IPv6 出口与节点基准不一致。");
        }
        long observed = SystemClock.elapsedRealtime() - sample.at;
        // A late reply still passes the address check but records nothing, so that sample stays
        // unanswered.
        if (observed <= DEADLINE) {
          sample.rtt = observed;
        }
        break;
      }
    }
  }

  /**
   * At most one thread and no queue: while a lookup runs, a new task is rejected rather than
   * waiting. The daemon thread exits after 30 idle seconds.
   */
  private static final ThreadPoolExecutor resolver = new ThreadPoolExecutor(
      0, 1, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "little-pig-dns6");
        thread.setDaemon(true);
        return thread;
      });

  private static InetAddress resolve(Network active) throws Exception {
    final Future<InetAddress[]> lookup;
    try {
      // Network.getAllByName resolves through the given network, so DNS also goes over the VPN.
      lookup = resolver.submit(() -> active.getAllByName(HOST));
    } catch (RejectedExecutionException rejected) {
      throw new VpnController.UserError("上一次 IPv6 域名解析仍在结束，请稍后再测。");
    }
    try {
      // Waits up to 3.5 s and takes the first global-unicast IPv6 address, whose top three bits
      // are 001.
      for (var address : lookup.get(3500, TimeUnit.MILLISECONDS)) {
        if (address instanceof Inet6Address && (address.getAddress()[0] & 0xe0) == 0x20) {
          return address;
        }
      }
    } catch (ExecutionException | TimeoutException ignored) {
      throw new VpnController.UserError("VPN 内未能解析公网测点的 IPv6 地址。");
    } finally {
      // Runs on every exit, requesting interruption of a lookup still in progress.
      lookup.cancel(true);
    }
    throw new VpnController.UserError("公网测点没有可用的 IPv6 地址。");
  }

  /**
   * Publish public targets only while the VPN still owns the default path.
   */
  static void browserTargets(
      ConnectivityManager connectivity, Consumer<JSONArray> publisher) {
    Network active = connectivity.getActiveNetwork();
    NetworkCapabilities capabilities = active == null
        ? null : connectivity.getNetworkCapabilities(active);
    if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
      publisher.accept(new JSONArray());
      return;
    }
    // The lookup runs on the resolver thread, which then calls publisher with both IPv4 and IPv6
    // addresses, or an empty array if the host is unknown. When the resolver is busy or the
    // default network isn't a VPN, publisher gets an empty array on the caller's thread.
    try {
      resolver.execute(() -> {
        var targets = new JSONArray();
        try {
          for (var address : active.getAllByName(HOST)) {
            targets.put(address.getHostAddress());
          }
        } catch (UnknownHostException ignored) {
        }
        publisher.accept(targets);
      });
    } catch (RejectedExecutionException busy) {
      publisher.accept(new JSONArray());
    }
  }

  JSONObject measure(
      ConnectivityManager connectivity,
      DatagramSocket socket,
      JSONArray gatewayAddresses,
      Runnable afterProbe,
      boolean samples)
      throws Exception {
    // Only hex digits and colons starting with 2 or 3 pass, at most 45 characters, so getByName
    // parses a literal and does no DNS lookup.
    for (int index = 0; index < gatewayAddresses.length(); index++) {
      String candidate = gatewayAddresses.optString(index);
      if (candidate.length() > 45 || !candidate.matches("[23][0-9a-fA-F:]*:[0-9a-fA-F:]*")) {
        continue;
      }
      var address = InetAddress.getByName(candidate);
      if (address instanceof Inet6Address) {
        expected.add(address);
      }
    }
    if (expected.isEmpty()) {
      throw new VpnController.UserError("节点未提供公网 IPv6 基准。");
    }
    Network active = connectivity.getActiveNetwork();
    NetworkCapabilities capabilities = active == null
        ? null : connectivity.getNetworkCapabilities(active);
    if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
      throw new VpnController.UserError("公网 IPv6 测点未走选中的 VPN。");
    }
    // Binding before connect makes route and source address come from the VPN network.
    active.bindSocket(socket);
    LinkProperties properties = connectivity.getLinkProperties(active);
    // The tunnel needs a non-link-local IPv6 address for the probe to leave over IPv6.
    if (properties == null
        || properties.getLinkAddresses().stream().noneMatch(
            address -> address.getAddress() instanceof Inet6Address
                && !address.getAddress().isLinkLocalAddress())) {
      throw new VpnController.UserError("所选隧道没有可用的 IPv6 地址。");
    }
    // 3478 is the standard STUN port.
    socket.connect(resolve(active), 3478);
    if (properties.getLinkAddresses().stream().noneMatch(
        address -> address.getAddress().equals(socket.getLocalAddress()))) {
      throw new VpnController.UserError("公网 IPv6 测点未走选中的隧道网卡。");
    }
    boolean reachable = false;
    // Up to two warmups, each waiting until its reply or DEADLINE; the first success confirms both
    // the path and the expected exit address.
    for (int warmup = 0; warmup < 2 && !reachable; warmup++) {
      Sample probe = send(socket);
      receiveUntil(socket, probe.at + DEADLINE, probe);
      reachable = probe.rtt != null;
    }
    if (!reachable) {
      throw new VpnController.UserError("公网 IPv6 UDP 测点未确认出口，请稍后重试。");
    }

    // Taken after the warmups; converts elapsed-realtime send times to wall-clock milliseconds for
    // the trace.
    long mapOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    var probes = new ArrayList<Sample>();
    afterProbe.run();
    for (int index = 0; index < COUNT; index++) {
      Sample probe = send(socket);
      probes.add(probe);
      // Probes go out about every 300 ms while replies are collected; only the last waits the full
      // 1200 ms so replies to the final probes can still land.
      receiveUntil(socket, probe.at + (index == COUNT - 1 ? DEADLINE : SPACING), null);
    }

    var values = new ArrayList<Long>();
    var trace = new JSONArray();
    for (Sample probe : probes) {
      if (probe.rtt != null) {
        values.add(probe.rtt);
      }
      if (samples) {
        trace.put(new JSONObject()
            .put("at", probe.at + mapOffset)
            .put("rtt", probe.rtt == null ? JSONObject.NULL : probe.rtt));
      }
    }
    Collections.sort(values);
    // Median index (n-1)/2 and p95 index ceil(n*0.95)-1: with all 12 echoed these are 5 and 11.
    // Unlike the gateway path there is no arrived count, only echoed replies.
    var result = new JSONObject()
        .put("sent", COUNT)
        .put("echoed", values.size())
        .put("median", values.isEmpty() ? JSONObject.NULL : values.get((values.size() - 1) / 2))
        .put("p95", values.isEmpty()
            ? JSONObject.NULL : values.get((int) Math.ceil(values.size() * 0.95) - 1));
    if (samples) {
      result.put("samples", trace);
    }
    return result;
  }
}
