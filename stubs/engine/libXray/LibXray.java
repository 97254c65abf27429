// Stand-in for the routing engine (libXray: Xray-core built with gomobile), which no registry
// serves. It keeps the engine's JSON call surface: invoke takes {apiVersion, method, payload} and
// answers {success, error}. runXray checks the configuration, takes the tun descriptor from env,
// counts what it reads from it as the vpn outbound's uplink, and serves the counters as expvar
// JSON on metrics.listen (GET /debug/vars). It routes nothing and writes nothing back into the
// tunnel, so the downlink stays 0; it sends nothing off this machine. stopXray closes it all.
package libXray;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class LibXray {
  private static Core running;

  private LibXray() {}

  // This engine opens no sockets and routes by no process, so the callbacks are not kept.
  public static void registerDialerController(DialerController controller) {}

  public static void registerListenerController(DialerController controller) {}

  public static void registerProcessFinder(ProcessFinder processFinder, long sdkLevel) {}

  public static synchronized String invoke(String request) {
    JSONObject answer = new JSONObject();
    try {
      JSONObject call = new JSONObject(request);
      switch (call.getString("method")) {
        case "runXray" -> {
          if (running != null) throw new IllegalStateException("Xray is already running");
          running = new Core(new JSONObject(call.getJSONObject("payload").getString("xrayJson")));
        }
        case "stopXray" -> {
          if (running != null) running.close();
          running = null;
        }
        default -> throw new IllegalArgumentException("unknown method " + call.getString("method"));
      }
      answer.put("success", true);
    } catch (Exception failure) {
      try {
        answer.put("success", false).put("error", String.valueOf(failure.getMessage()));
      } catch (Exception ignored) {
      }
    }
    return answer.toString();
  }

  /** One engine run: the tun reader and the metrics listener. */
  private static final class Core {
    private final AtomicLong uplink = new AtomicLong();
    private final ServerSocket metrics;
    private final InputStream tun;
    private volatile boolean closed;

    Core(JSONObject config) throws Exception {
      JSONObject env = config.optJSONObject("env");
      if (env == null || !env.has("xray.tun.fd")) throw new IllegalArgumentException("no tun fd");
      if (config.optJSONArray("inbounds") == null || config.optJSONArray("outbounds") == null) {
        throw new IllegalArgumentException("config has no inbounds or outbounds");
      }
      // A reader of its own on the tun (Linux): the service keeps and closes its descriptor.
      tun = new FileInputStream("/proc/self/fd/" + Integer.parseInt(env.getString("xray.tun.fd")));
      String[] listen = config.getJSONObject("metrics").getString("listen").split(":");
      metrics = new ServerSocket(Integer.parseInt(listen[1]), 8, InetAddress.getByName(listen[0]));
      start("xray-tun", this::readTun);
      start("xray-metrics", this::serveMetrics);
    }

    private static void start(String name, Runnable body) {
      Thread thread = new Thread(body, name);
      thread.setDaemon(true);
      thread.start();
    }

    private void readTun() {
      byte[] packet = new byte[65536];
      try {
        // Polls, so that stopXray ends the read without waiting for traffic.
        while (!closed) {
          int waiting = tun.available();
          if (waiting <= 0) {
            Thread.sleep(20);
            continue;
          }
          int read = tun.read(packet, 0, Math.min(waiting, packet.length));
          if (read < 0) return;
          uplink.addAndGet(read);
        }
      } catch (Exception ended) {
        // the descriptor was closed by its owner
      }
    }

    private void serveMetrics() {
      while (!closed) {
        try (Socket client = metrics.accept()) {
          InputStream request = client.getInputStream();
          StringBuilder head = new StringBuilder();
          for (int next; head.indexOf("\r\n\r\n") < 0 && (next = request.read()) != -1; ) {
            head.append((char) next);
          }
          boolean vars = head.toString().startsWith("GET /debug/vars ");
          String body = vars ? new JSONObject().put("stats", new JSONObject().put("outbound",
              new JSONObject().put("vpn", new JSONObject()
                  .put("uplink", uplink.get()).put("downlink", 0)))).toString()
              : "404 page not found";
          byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
          OutputStream response = client.getOutputStream();
          response.write(((vars ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
              + "\r\nContent-Type: " + (vars ? "application/json" : "text/plain")
              + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
              .getBytes(StandardCharsets.US_ASCII));
          response.write(bytes);
        } catch (Exception stopped) {
          if (closed) return;
        }
      }
    }

    void close() throws Exception {
      closed = true;
      metrics.close();
      tun.close();
    }
  }
}
