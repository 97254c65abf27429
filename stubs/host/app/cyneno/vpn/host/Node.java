// Stand-in for the node's own servers (the private WireGuard node, "东京节点") and for the public
// STUN server, which can't be had here. On this machine's addresses it serves what the app asks
// the node: GET /self (the node's expected public addresses, from its settings) and the card
// admin API POST /api on 8787; GET /latest.json (stubs/node/latest.json) and a release page on
// 8790; the UDP path-quality echo on 8788; and a STUN binding responder on 3478.
package app.cyneno.vpn.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wireguard.crypto.KeyPair;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the node's HTTP and UDP endpoints from static state: start opens the two HTTP servers and
 * two UDP sockets only once per process and gives each UDP socket its own daemon thread, while the
 * handlers that read or change the shared cards, notes or sample arrivals do so under a lock.
 */
public final class Node {
  /** The node's settings: its admin token, its public addresses and its WireGuard endpoint. */
  public static final String TOKEN = "little-pig-admin-token-0123456789abcdef";
  public static final List<String> expected = new ArrayList<>();
  static final String ENDPOINT = "203.0.113.10:51820";
  static final Path RELEASE = Path.of("stubs/node/latest.json");

  private static final KeyPair identity = new KeyPair();
  private static final Map<String, JSONObject> cards = new LinkedHashMap<>();
  private static final Map<String, Long> arrivals = new HashMap<>();
  private static final SecureRandom random = new SecureRandom();
  private static JSONObject nodeNotes = notes("", "", "");
  private static long nodeRevision;
  private static boolean started;

  private Node() {}

  static synchronized void start(String gateway, String stun) throws IOException {
    if (started) return;
    started = true;
    expected.add(stun);
    InetAddress host = InetAddress.getByName(gateway);
    HttpServer admin = HttpServer.create(new InetSocketAddress(host, 8787), 16);
    admin.createContext("/", exchange -> answer(exchange, () -> self(exchange)));
    admin.start();
    HttpServer release = HttpServer.create(new InetSocketAddress(host, 8790), 16);
    release.createContext("/", exchange -> answer(exchange, () -> release(exchange)));
    release.start();
    DatagramSocket echo = new DatagramSocket(new InetSocketAddress(host, 8788));
    DatagramSocket binding = new DatagramSocket(
        new InetSocketAddress(InetAddress.getByName(stun), 3478));
    serve("node-quality", echo, Node::quality);
    serve("stun", binding, Node::binding);
  }

  private interface Reply {
    Object[] run() throws Exception;
  }

  /** Sends {status, content type, body} that the handler returns. */
  private static void answer(HttpExchange exchange, Reply handler) throws IOException {
    Object[] reply;
    try {
      reply = handler.run();
    } catch (Exception failure) {
      reply = new Object[] {400, "application/json", error("请求无效。")};
    }
    byte[] body = reply[2].toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", (String) reply[1]);
    exchange.sendResponseHeaders((int) reply[0], body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private static JSONObject error(String message) {
    try {
      return new JSONObject().put("error", message);
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static Object[] json(int status, Object body) {
    return new Object[] {status, "application/json", body};
  }

  private static Object[] self(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    if ("GET".equals(exchange.getRequestMethod()) && "/self".equals(path)) {
      synchronized (Node.class) {
        return json(200, new JSONObject().put("expected", new JSONArray(expected)));
      }
    }
    if (!"POST".equals(exchange.getRequestMethod()) || !"/api".equals(path)) {
      return json(404, error("未找到。"));
    }
    if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      return json(401, error("口令不正确。"));
    }
    JSONObject request = new JSONObject(new String(
        exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    synchronized (Node.class) {
      return api(request);
    }
  }

  private static JSONObject notes(String owner, String network, String memo) {
    try {
      return new JSONObject().put("owner", owner).put("network", network).put("memo", memo);
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static JSONObject summary(JSONObject card) throws Exception {
    return new JSONObject().put("id", card.getString("id")).put("name", card.getString("name"))
        .put("platform", card.getString("platform")).put("notes", card.getJSONObject("notes"))
        .put("revision", card.getLong("revision"));
  }

  private static Object[] api(JSONObject request) throws Exception {
    String action = request.getString("action");
    String name = request.optString("name");
    if ("list".equals(action)) {
      JSONArray list = new JSONArray();
      for (JSONObject card : cards.values()) list.put(summary(card));
      return json(200, new JSONObject().put("cards", list).put("node",
          new JSONObject().put("notes", nodeNotes).put("revision", nodeRevision)));
    }
    if ("create".equals(action)) {
      if (!name.matches("[\\p{L}\\p{N} _-]{1,32}")) return json(400, error("设备名称无效。"));
      for (JSONObject card : cards.values()) {
        if (card.getString("name").equals(name)) return json(409, error("设备名称已存在。"));
      }
      byte[] bytes = new byte[16];
      random.nextBytes(bytes);
      String id = HexFormat.of().formatHex(bytes);
      KeyPair keys = new KeyPair();
      String config = "[Interface]\nPrivateKey = " + keys.getPrivateKey().toBase64()
          + "\nAddress = 10.66.66." + (cards.size() + 2) + "/32\nDNS = 1.1.1.1\n\n[Peer]\n"
          + "PublicKey = " + identity.getPublicKey().toBase64() + "\nEndpoint = " + ENDPOINT
          + "\nAllowedIPs = 0.0.0.0/0, ::/0\nPersistentKeepalive = 25\n";
      JSONObject card = new JSONObject().put("id", id).put("name", name)
          .put("platform", request.getString("platform")).put("config", config)
          .put("notes", notes("", "", "")).put("revision", 0);
      cards.put(id, card);
      return json(200, summary(card));
    }
    if ("setNotes".equals(action) && "node".equals(request.optString("id"))) {
      if (request.getLong("revision") != nodeRevision) {
        return json(409, error("备注已被修改，请刷新后重试。"));
      }
      JSONObject given = request.getJSONObject("notes");
      nodeNotes = notes(given.getString("owner"), given.getString("network"),
          given.getString("memo"));
      return json(200, new JSONObject().put("revision", ++nodeRevision));
    }
    JSONObject card = cards.get(request.optString("id"));
    if (card == null || !card.getString("name").equals(name)) {
      return json(409, error("设备不存在或已改名，请刷新设备列表。"));
    }
    switch (action) {
      case "export":
        return json(200, new JSONObject().put("config", card.getString("config")));
      case "revoke":
        cards.remove(card.getString("id"));
        return json(200, new JSONObject().put("revoked", card.getString("id")));
      case "setPlatform":
        card.put("platform", request.getString("platform"));
        return json(200, summary(card));
      case "setNotes":
        if (request.getLong("revision") != card.getLong("revision")) {
          return json(409, error("备注已被修改，请刷新后重试。"));
        }
        JSONObject given = request.getJSONObject("notes");
        card.put("notes", notes(given.getString("owner"), given.getString("network"),
            given.getString("memo")));
        card.put("revision", card.getLong("revision") + 1);
        return json(200, new JSONObject().put("revision", card.getLong("revision")));
      default:
        return json(400, error("未知操作。"));
    }
  }

  private static Object[] release(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    if ("/latest.json".equals(path)) {
      return json(200, Files.readString(RELEASE));
    }
    if ("/".equals(path)) {
      JSONObject latest = new JSONObject(Files.readString(RELEASE));
      return new Object[] {200, "text/html; charset=utf-8", "<!doctype html><title>little pig VPN "
          + latest.optString("version") + "</title><p>little pig VPN " + latest.optString("version")
          + "</p><p>" + latest.optString("notes") + "</p>"};
    }
    return new Object[] {404, "text/plain", "not found"};
  }

  private interface Datagrams {
    DatagramPacket answer(DatagramPacket request, byte[] data) throws Exception;
  }

  private static void serve(String name, DatagramSocket socket, Datagrams handler) {
    Thread thread = new Thread(() -> {
      byte[] buffer = new byte[2048];
      while (true) {
        try {
          DatagramPacket request = new DatagramPacket(buffer, buffer.length);
          socket.receive(request);
          DatagramPacket reply = handler.answer(request,
              Arrays.copyOf(buffer, request.getLength()));
          if (reply != null) socket.send(reply);
        } catch (Exception ignored) {
          if (socket.isClosed()) return;
        }
      }
    }, name);
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * The path-quality echo: cookie 0x4c505131, an 8-byte run id, a kind byte. INVITE (253) is
   * answered with INVITE; a sample (its index as kind) is echoed at its size and remembered; END
   * (254) is answered with the 32-bit mask of the run's samples that arrived.
   */
  private static DatagramPacket quality(DatagramPacket request, byte[] data) {
    if (data.length < 13 || ByteBuffer.wrap(data).getInt() != 0x4c505131) return null;
    String run = HexFormat.of().formatHex(data, 4, 12);
    int kind = data[12] & 0xff;
    byte[] reply = data;
    synchronized (arrivals) {
      if (kind == 253 && data.length == 17) {
        arrivals.putIfAbsent(run, 0L);
      } else if (kind == 254 && data.length == 17) {
        reply = ByteBuffer.allocate(17).put(data, 0, 13)
            .putInt((int) (long) arrivals.getOrDefault(run, 0L)).array();
      } else if (kind < 32) {
        arrivals.merge(run, 1L << kind, (old, bit) -> old | bit);
      } else {
        return null;
      }
      if (arrivals.size() > 1000) arrivals.clear();
    }
    return new DatagramPacket(reply, reply.length, request.getSocketAddress());
  }

  /** A STUN binding success response: the sender's IPv6 address and port as seen here. */
  private static DatagramPacket binding(DatagramPacket request, byte[] data) {
    ByteBuffer message = ByteBuffer.wrap(data);
    if (data.length < 20 || message.getShort(0) != 0x0001 || message.getInt(4) != 0x2112a442) {
      return null;
    }
    byte[] address = request.getAddress().getAddress();
    // A STUN server as the STUN standard describes it also answers IPv4 senders, with address
    // family 1 and a 4-byte XOR-ed address; this stub sends nothing back to them and replies only
    // to IPv6 senders.
    if (address.length != 16) return null;
    ByteBuffer reply = ByteBuffer.allocate(44).putShort((short) 0x0101).putShort((short) 24)
        .put(data, 4, 16).putShort((short) 0x0020).putShort((short) 20)
        .put((byte) 0).put((byte) 2).putShort((short) (request.getPort() ^ 0x2112));
    for (int index = 0; index < 16; index++) {
      reply.put((byte) (address[index] ^ data[4 + index]));
    }
    return new DatagramPacket(reply.array(), 44, request.getSocketAddress());
  }
}
