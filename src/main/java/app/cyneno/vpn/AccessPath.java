/*
 * Tracks the non-VPN internet networks the platform reports, and the identity of the current
 * default network, and folds every observed change into a revision counter that only goes up. The
 * constructor registers a callback that adds, rekeys and removes entries in links. On API 31+ this
 * is a best-matching callback delivered on the main looper; earlier versions use a plain network
 * callback. Evidence writers call writeTo, which classifies the active network's transport and
 * compares an identity/type/link key with the last one seen. It then writes the type and revision
 * into the JSON object. Both paths lock on the instance.
 */
package app.cyneno.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observes Android's default network across transport and IP-address changes
 * within a WiFi or cellular transport. All mutation is synchronized because
 * connectivity callbacks and evidence writers share the tracked state.
 */
final class AccessPath {
  private final ConnectivityManager manager;
  /**
   * Maps each tracked network to its linkKey; an empty string marks a network announced by
   * onAvailable whose link properties have not arrived yet.
   */
  private final Map<Network, String> links = new HashMap<>();
  /**
   * Last key computed by writeTo; it starts null, so the first writeTo call always bumps revision.
   */
  private String lastDefault;
  /**
   * Incremented when a network is added, when its link key changes, when it is lost, or when
   * writeTo sees a different default key.
   */
  private long revision;

  AccessPath(Context context) {
    manager = context.getSystemService(ConnectivityManager.class);
    NetworkRequest request = new NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
      .build();

    ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        synchronized (AccessPath.this) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && !links.containsKey(network)) {
            // On API 31+ only the current best matching network is tracked,
            // so a newly announced network replaces all earlier ones.
            links.clear();
          }
          // Skipping known networks keeps a repeated onAvailable from resetting a real key back to
          // "" and counting a false change.
          if (!links.containsKey(network)) {
            links.put(network, "");
            revision++;
          }
        }
      }

      @Override
      public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        // The key depends only on the properties argument, so it is built before taking the lock.
        String key = linkKey(properties);
        synchronized (AccessPath.this) {
          // put returns the previous key, so revision moves only on a real difference: the first
          // properties after onAvailable change "" to a real key and count once, while an
          // identical repeat does not count.
          if (!Objects.equals(links.put(network, key), key)) {
            revision++;
          }
        }
      }

      @Override
      public void onLost(Network network) {
        synchronized (AccessPath.this) {
          // remove returns null for a network that was never tracked, so losing it leaves revision
          // unchanged.
          if (links.remove(network) != null) {
            revision++;
          }
        }
      }
    };

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      manager.registerBestMatchingNetworkCallback(
        request,
        callback,
        new Handler(Looper.getMainLooper())
      );
    } else {
      // Without the best-matching callback every matching network is reported, so links can hold
      // several entries at once.
      manager.registerNetworkCallback(request, callback);
    }
  }

  /**
   * TreeSets sort addresses and default gateways, so the same link state yields the same key
   * whatever order the platform lists it in; null properties give "".
   */
  private static String linkKey(LinkProperties properties) {
    if (properties == null) return "";
    Set<String> addresses = new TreeSet<>();
    Set<String> defaultRoutes = new TreeSet<>();
    properties.getLinkAddresses().forEach(address -> addresses.add(address.toString()));
    properties.getRoutes().forEach(route -> {
      // Only default routes contribute, and only their gateways; other routes are left out of the
      // key.
      if (route.isDefaultRoute()) defaultRoutes.add(String.valueOf(route.getGateway()));
    });
    // Private DNS state is part of the key where the platform reports it.
    String privateDns = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? properties.isPrivateDnsActive() + "/" + properties.getPrivateDnsServerName()
      : "";
    return addresses + "/" + defaultRoutes + "/" + properties.getDnsServers()
      + "/" + privateDns;
  }

  /**
   * Counts how many of WiFi, cellular and Ethernet are present; exactly one yields its name, while
   * zero (for example a VPN-only network) or several, such as WiFi plus cellular giving 2, yield
   * "unknown".
   */
  private static String networkType(NetworkCapabilities capabilities) {
    if (capabilities == null) return "unknown";
    int transports = (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1 : 0)
      + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 0)
      + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 1 : 0);
    if (transports != 1) return "unknown";
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
    return "ethernet";
  }

  synchronized void writeTo(JSONObject evidence) throws JSONException {
    Network active = manager.getActiveNetwork();
    NetworkCapabilities capabilities = active == null
      ? null
      : manager.getNetworkCapabilities(active);
    String type = networkType(capabilities);
    // When the active network is a VPN and exactly one underlying network is
    // tracked, report the type of that underlying network instead.
    String defaultIdentity = String.valueOf(active);
    if ("unknown".equals(type)
      && capabilities != null
      && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
      && links.size() == 1) {
      Network underlying = links.keySet().iterator().next();
      type = networkType(manager.getNetworkCapabilities(underlying));
    }
    // Identity, resolved type and link key together decide whether the default changed; however
    // many changes happened between calls, this comparison adds at most one to revision.
    String key = defaultIdentity + "/" + type + "/" + linkKey(
      active == null ? null : manager.getLinkProperties(active)
    );
    if (!key.equals(lastDefault)) {
      lastDefault = key;
      revision++;
    }
    evidence.put("accessNetwork", type);
    // Revision is reported as JSON null when no capabilities were found for the active network,
    // though the key comparison above still ran.
    evidence.put("accessRevision", capabilities == null ? JSONObject.NULL : revision);
  }
}
