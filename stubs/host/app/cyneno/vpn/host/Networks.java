// Host part (stand-in for Android's ConnectivityManager): the physical network the phone is on
// (wifi, cellular or none) and, while a tunnel is established, a VPN network over it that is the
// active one. Both carry this machine's own addresses and interface, so that what the app binds
// to them really reaches the node and STUN stand-ins here. Callbacks get what Android sends them.
package app.cyneno.vpn.host;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(ConnectivityManager.class)
public class Networks {
  /** The interface whose counters stand for the physical network's: this machine's loopback. */
  static final String INTERFACE = "lo";
  private static final Map<Network, NetworkCapabilities> capabilities = new LinkedHashMap<>();
  private static final Map<Network, LinkProperties> properties = new LinkedHashMap<>();
  private static final Map<ConnectivityManager.NetworkCallback, Handler> callbacks =
      new LinkedHashMap<>();
  private static Network physical;
  private static Network vpn;
  private static int nextId = 100;

  static synchronized void reset() {
    capabilities.clear();
    properties.clear();
    callbacks.clear();
    physical = vpn = null;
  }

  private static LinkProperties link(String name, String... addresses) throws Exception {
    LinkProperties link = new LinkProperties();
    link.setInterfaceName(name);
    for (String address : addresses) {
      String[] parts = address.split("/");
      link.addLinkAddress(new LinkAddress(InetAddress.getByName(parts[0]),
          Integer.parseInt(parts[1])));
    }
    return link;
  }

  /** Moves the phone to wifi, cellular or no physical network, as Android reports it. */
  static void switchTo(String kind) throws Exception {
    Network lost;
    Network found = null;
    synchronized (Networks.class) {
      lost = physical;
      if (lost != null) {
        capabilities.remove(lost);
        properties.remove(lost);
      }
      if (!"none".equals(kind)) {
        found = ShadowNetwork.newInstance(nextId++);
        NetworkCapabilities value = new NetworkCapabilities();
        value.addTransportType("wifi".equals(kind)
            ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        value.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        value.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        capabilities.put(found, value);
        properties.put(found, link(INTERFACE, "127.0.0.1/8"));
      }
      physical = found;
    }
    Network available = found;
    for (Map.Entry<ConnectivityManager.NetworkCallback, Handler> entry : snapshot().entrySet()) {
      entry.getValue().post(() -> {
        if (lost != null) entry.getKey().onLost(lost);
        if (available != null) announce(entry.getKey(), available);
      });
    }
  }

  private static synchronized Map<ConnectivityManager.NetworkCallback, Handler> snapshot() {
    return new LinkedHashMap<>(callbacks);
  }

  private static void announce(ConnectivityManager.NetworkCallback callback, Network network) {
    callback.onAvailable(network);
    LinkProperties link;
    synchronized (Networks.class) {
      link = properties.get(network);
    }
    if (link != null) callback.onLinkPropertiesChanged(network, link);
  }

  /** A tunnel was established (or closed): the VPN network comes (or goes). */
  static synchronized void vpn(boolean up, String interfaceName) throws Exception {
    if (vpn != null) {
      capabilities.remove(vpn);
      properties.remove(vpn);
      vpn = null;
    }
    if (!up) return;
    vpn = ShadowNetwork.newInstance(nextId++);
    NetworkCapabilities value = new NetworkCapabilities();
    value.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    value.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    value.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    capabilities.put(vpn, value);
    // The addresses through which this machine reaches the node and STUN stand-ins.
    properties.put(vpn, link(interfaceName, "127.0.0.1/8", Phone.STUN_HOST + "/64"));
  }

  static synchronized boolean vpnUp() {
    return vpn != null;
  }

  private static void register(ConnectivityManager.NetworkCallback callback, Handler handler) {
    Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
    Network current;
    synchronized (Networks.class) {
      callbacks.put(callback, target);
      current = physical;
    }
    // Every callback here asks for a physical (NOT_VPN) network, which Android announces at once.
    if (current != null) target.post(() -> announce(callback, current));
  }

  @Implementation
  protected synchronized Network getActiveNetwork() {
    return vpn != null ? vpn : physical;
  }

  @Implementation
  protected synchronized Network[] getAllNetworks() {
    return capabilities.keySet().toArray(new Network[0]);
  }

  @Implementation
  protected synchronized NetworkCapabilities getNetworkCapabilities(Network network) {
    NetworkCapabilities value = capabilities.get(network);
    return value == null ? null : new NetworkCapabilities(value);
  }

  @Implementation
  protected synchronized LinkProperties getLinkProperties(Network network) {
    LinkProperties value = properties.get(network);
    return value == null ? null : new LinkProperties(value);
  }

  @Implementation
  protected void registerNetworkCallback(NetworkRequest request,
      ConnectivityManager.NetworkCallback callback) {
    register(callback, null);
  }

  @Implementation
  protected void registerBestMatchingNetworkCallback(NetworkRequest request,
      ConnectivityManager.NetworkCallback callback, Handler handler) {
    register(callback, handler);
  }

  @Implementation
  protected void requestNetwork(NetworkRequest request,
      ConnectivityManager.NetworkCallback callback) {
    register(callback, null);
  }

  @Implementation
  protected synchronized void unregisterNetworkCallback(
      ConnectivityManager.NetworkCallback callback) {
    callbacks.remove(callback);
  }

  @Implementation
  protected synchronized boolean bindProcessToNetwork(Network network) {
    return network == null || capabilities.containsKey(network);
  }
}
