/*
 * Helpers for small HTTP requests to the node gateway over the active VPN network. currentVpn
 * yields the active network only when it has VPN transport. The other calls bind each connection
 * to the given network and bypass proxies. They use port 8787 for the "self" reference and 8790
 * for "latest.json". readObject requires status 200, caps the body below 2048 bytes, enforces an
 * overall read deadline and parses the result as JSON.
 */
package app.cyneno.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NodeGateway {
  /** The node gateway's host; the setting cyneno.gateway points it elsewhere. */
  static final String HOST = System.getProperty("cyneno.gateway", "10.198.71.1");

  private NodeGateway() {}

  /**
   * Returns null when there is no active network, no capabilities for it, or no VPN transport.
   */
  static Network currentVpn(ConnectivityManager manager) {
    Network network = manager.getActiveNetwork();
    NetworkCapabilities capabilities = network == null
      ? null
      : manager.getNetworkCapabilities(network);
    return capabilities != null
      && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
      ? network
      : null;
  }

  static HttpURLConnection open(Network network, String path) throws IOException {
    return openAt(network, 8787, path);
  }

  private static HttpURLConnection openAt(Network network, int port, String path)
    throws IOException {
    // Network.openConnection sends this request over that network rather than whatever the process
    // default is.
    HttpURLConnection connection = (HttpURLConnection) network.openConnection(
      new URL("http://" + HOST + ":" + port + "/" + path), Proxy.NO_PROXY);
    connection.setConnectTimeout(2_000);
    connection.setReadTimeout(2_000);
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    return connection;
  }

  static JSONArray reference(Network network)
    throws IOException, JSONException, VpnController.UserError {
    HttpURLConnection connection = open(network, "self");
    connection.setRequestProperty("X-LittlePig-Platform", "android");
    return readObject(connection).getJSONArray("expected");
  }

  static JSONObject release(Network network)
    throws IOException, JSONException, VpnController.UserError {
    return readObject(openAt(network, 8790, "latest.json"));
  }

  private static JSONObject readObject(HttpURLConnection connection)
    throws IOException, JSONException, VpnController.UserError {
    // Set before getResponseCode, which is the call that sends the request.
    connection.setRequestProperty("Connection", "close");
    try {
      if (connection.getResponseCode() != 200) {
        throw new IOException("Gateway response unavailable");
      }
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[2048];
        // An overall budget equal to the 2,000 ms read timeout; a slow trickle whose single reads
        // each finish in time still fails once the total passes it.
        long deadline = SystemClock.elapsedRealtime() + connection.getReadTimeout();
        int total = 0;
        // Reads fill the buffer from offset total until end of stream or until it is full.
        for (int read;
             total < buffer.length
               && (read = input.read(buffer, total, buffer.length - total))
                 != -1;
             total += read) {
          if (SystemClock.elapsedRealtime() >= deadline) {
            throw new SocketTimeoutException();
          }
        }
        // A full buffer counts as oversized even when the body is exactly 2048 bytes, so at most
        // 2047 bytes are accepted.
        if (total == buffer.length) {
          throw new VpnController.UserError("节点基准响应过大。");
        }
        return new JSONObject(new String(buffer, 0, total, StandardCharsets.UTF_8));
      }
    } finally {
      // Disconnect runs on every path, including a non-200 status and parse failures.
      connection.disconnect();
    }
  }
}
