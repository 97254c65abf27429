/*
 * Runs libXray for a VPN session. The constructor routes socket protection to the current
 * VpnService and installs a process finder that looks up connection owner UIDs through
 * ConnectivityManager. It also reserves a loopback port for the metrics listener. start injects
 * the TUN descriptor, asset directory and metrics address into the router config and runs Xray
 * through the JSON invoke API. totals polls that metrics endpoint, and stop and release shut the
 * session down. owner is static, so the most recently constructed router's service protects
 * sockets until release clears it.
 */
package app.cyneno.vpn;

import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import libXray.DialerController;
import libXray.LibXray;

import org.json.JSONObject;

/** Owns and accesses libXray while the VPN lifecycle is active. */
final class AndroidRouter {
  /**
   * Read by libXray callbacks on other threads; each new router replaces it, and release sets it
   * to null so protection then returns false.
   */
  private static volatile VpnService owner;
  /**
   * Dialer and listener controllers are registered only once per process; later routers reach
   * their service through owner instead.
   */
  private static boolean callbacksInstalled;

  private final URL metrics;
  private boolean running;

  AndroidRouter(VpnService service, ConnectivityManager manager) throws Exception {
    owner = service;
    if (!callbacksInstalled) {
      DialerController controller = fd -> {
        VpnService value = owner;
        // VpnService.protect keeps the descriptor's traffic out of the tunnel, so Xray's own
        // outbound sockets do not loop back into the VPN.
        return value != null && value.protect((int) fd);
      };
      LibXray.registerDialerController(controller);
      LibXray.registerListenerController(controller);
      callbacksInstalled = true;
    }
    LibXray.registerProcessFinder((protocol, source, sPort, destination, dPort) -> {
      // getConnectionOwnerUid exists only from API 29; -1 is returned here and on any lookup
      // failure.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1;
      try {
        return manager.getConnectionOwnerUid(
          "tcp".equalsIgnoreCase(protocol)
            ? OsConstants.IPPROTO_TCP
            : OsConstants.IPPROTO_UDP,
          new InetSocketAddress(source, (int) sPort),
          new InetSocketAddress(destination, (int) dPort)
        );
      } catch (RuntimeException ignored) {
        return -1;
      }
    }, Build.VERSION.SDK_INT);
    // Port 0 lets the system choose a free loopback port; the backlog of 1 is enough because
    // nothing connects to this socket.
    try (ServerSocket port = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      // Picks a free loopback port for Xray's metrics listener; the socket is
      // closed again so Xray can bind it.
      metrics = new URL(
        "http://127.0.0.1:" + port.getLocalPort() + "/debug/vars"
      );
    }
  }

  /**
   * Wraps method and payload in a version-3 envelope; a reply whose success flag is missing or
   * false becomes an IOException carrying its error text, or a fixed message.
   */
  private static void invoke(String method, JSONObject payload) throws Exception {
    JSONObject request = new JSONObject()
      .put("apiVersion", 3)
      .put("method", method)
      .put("payload", payload);
    JSONObject response = new JSONObject(LibXray.invoke(request.toString()));
    if (!response.optBoolean("success")) {
      throw new IOException(response.optString("error", "Router operation failed"));
    }
  }

  void start(String routerConfig, File routingAssets, int tunFd) throws Exception {
    JSONObject parsed = new JSONObject(routerConfig);
    // put replaces any env block already present in routerConfig; the descriptor is passed as a
    // decimal string.
    parsed.put("env", new JSONObject()
      .put("xray.tun.fd", String.valueOf(tunFd))
      .put("xray.location.asset", routingAssets.getAbsolutePath()));
    parsed.put("metrics", new JSONObject().put("listen", metrics.getAuthority()));
    invoke("runXray", new JSONObject().put("xrayJson", parsed.toString()));
    // Set only after invoke succeeds, so a failed start leaves stop a no-op.
    running = true;
  }

  JSONObject totals() throws Exception {
    // Metrics are read directly from loopback, bypassing any configured proxy.
    HttpURLConnection connection = (HttpURLConnection) metrics.openConnection(
      Proxy.NO_PROXY
    );
    // Short timeouts bound each poll to roughly a second of waiting in total.
    connection.setConnectTimeout(450);
    connection.setReadTimeout(600);
    connection.setInstanceFollowRedirects(false);
    try (var reader = new BufferedReader(
      new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
      StringBuilder body = new StringBuilder();
      char[] buffer = new char[4096];
      for (int read; (read = reader.read(buffer)) != -1; ) {
        // Checked before appending, so the body never grows beyond 262,144 characters.
        if (body.length() + read > 256 * 1024) {
          throw new IOException("Oversized metrics response");
        }
        body.append(buffer, 0, read);
      }
      // Missing stats or outbound objects throw JSONException, while a missing vpn entry returns
      // null.
      return new JSONObject(body.toString())
        .getJSONObject("stats")
        .getJSONObject("outbound")
        .optJSONObject("vpn");
    } finally {
      connection.disconnect();
    }
  }

  void stop() throws Exception {
    if (!running) return;
    invoke("stopXray", new JSONObject());
    running = false;
  }

  void release() {
    // Errors from stop are swallowed so that owner and the process finder are still cleared.
    try { stop(); } catch (Exception ignored) {}
    owner = null;
    LibXray.registerProcessFinder(null, 0);
  }
}
