/*
 * Keeps the saved WireGuard profiles in profiles.json and brings one of them up in one of two
 * ways: through the tunnel library's GoBackend, or by handing a plan built by SmartConfig to
 * SplitVpnService. The jobs that touch shared state are synchronized on the single instance that
 * get keeps for the application context, so the profile list, the active id and the routing mode
 * change together. routeState builds what the page sees: the listing, the phase and a route epoch.
 * Callers hand that epoch back to switchEndpoint and checkEndpoint, so a job aimed at a route that
 * has since changed is refused.
 */
package app.cyneno.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;
import android.util.AtomicFile;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.ParseException;
import com.wireguard.config.Peer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the profiles and brings one of them up in global routing (the tunnel library's GoBackend)
 * or smart routing (SplitVpnService). Every bridge job runs on worker, one at a time.
 */
final class VpnController {
  /**
   * The shared controller. It is replaced only when get is called with a different application
   * context.
   */
  private static VpnController instance;

  /** A failure whose message the page shows as it is. */
  static final class UserError extends Exception {
    UserError(String message) {
      super(message);
    }
  }

  final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Context context;
  private final AccessPath access;
  private final AtomicFile store;
  /** Each profile is {id, name, config}, config being the wg-quick text. */
  private final JSONArray profiles;
  /**
   * The one Tunnel object passed to GoBackend for every state change, state query and statistics
   * read, so global routing has a single tunnel.
   */
  private final Tunnel tunnel = new Tunnel() {
    @Override public String getName() {
      return "littlepig";
    }

    // Math.max keeps the epoch strictly increasing even when two ups read the same clock value.
    // With globalEpoch at 9000 and a clock reading of 9000, the new epoch is 9001.
    @Override public void onStateChange(State state) {
      // The route epoch of global routing is taken whenever the tunnel comes up.
      if (state == State.UP) globalEpoch = Math.max(globalEpoch + 1, SystemClock.elapsedRealtime());
    }
  };
  private GoBackend backend;
  /**
   * Volatile because it is written from the tunnel's state callback, which holds no controller
   * lock, and read inside the synchronized jobs.
   */
  private volatile long globalEpoch;
  /**
   * Null while nothing has been brought up. routing keeps the last mode even after down, so a
   * later restart can reuse it.
   */
  private String activeId;
  private String routing = "global";

  /**
   * A missing or unparseable profiles.json starts an empty list, and the next save overwrites the
   * file.
   */
  private VpnController(Context context) {
    this.context = context;
    access = new AccessPath(context);
    store = new AtomicFile(context.getFileStreamPath("profiles.json"));
    JSONArray saved;
    try {
      saved = new JSONArray(new String(store.readFully(), StandardCharsets.UTF_8));
    } catch (IOException | JSONException none) {
      saved = new JSONArray();
    }
    profiles = saved;
  }

  /**
   * The comparison is by identity with the application context, so every activity or service
   * context of one app maps to the same controller.
   */
  static synchronized VpnController get(Context context) {
    Context application = context.getApplicationContext();
    if (instance == null || instance.context != application) instance = new VpnController(application);
    return instance;
  }

  /**
   * Created on first use, so a run that only lists profiles or uses smart routing may never build
   * it.
   */
  private GoBackend backend() {
    if (backend == null) backend = new GoBackend(context);
    return backend;
  }

  /**
   * Linear search by id. The UserError covers ids the page still holds after a profile was
   * removed.
   */
  private JSONObject find(String id) throws UserError {
    for (int index = 0; index < profiles.length(); index++) {
      JSONObject profile = profiles.optJSONObject(index);
      if (profile.optString("id").equals(id)) return profile;
    }
    throw new UserError("未找到该配置，请刷新后重试。");
  }

  /**
   * Parses the stored wg-quick text on every call, so an edit saved by switchEndpoint takes effect
   * at the next use.
   */
  private static Config config(JSONObject profile) throws Exception {
    return Config.parse(new ByteArrayInputStream(
        profile.getString("config").getBytes(StandardCharsets.UTF_8)));
  }

  private static String endpoint(Config config) {
    return config.getPeers().isEmpty() ? ""
        : config.getPeers().get(0).getEndpoint().map(InetEndpoint::toString).orElse("");
  }

  /**
   * Parses the profile's config, so a stored profile whose text no longer parses makes the whole
   * listing throw.
   */
  private static JSONObject describe(JSONObject profile) throws Exception {
    return new JSONObject().put("id", profile.getString("id")).put("name", profile.getString("name"))
        .put("endpoint", endpoint(config(profile)));
  }

  /**
   * Rewrites the whole array through AtomicFile. On an IOException, failWrite discards the partial
   * write and the error is passed on to the caller.
   */
  private void save() throws IOException {
    FileOutputStream output = store.startWrite();
    try {
      output.write(profiles.toString().getBytes(StandardCharsets.UTF_8));
      store.finishWrite(output);
    } catch (IOException failed) {
      store.failWrite(output);
      throw failed;
    }
  }

  /**
   * The running smart route's status from SplitVpnService, or null when no smart route runs or
   * the status is not this profile's.
   */
  private JSONObject smartStatus() {
    if (activeId == null || !"smart".equals(routing)) return null;
    JSONObject status = SplitVpnService.status(context);
    // A status naming another id, such as a session this controller did not start, is ignored, so
    // the route reads as down.
    return status != null && status.optString("id").equals(activeId) ? status : null;
  }

  /**
   * Reads the smart status afresh, for callers that do not need it themselves.
   */
  synchronized JSONObject routeState() throws Exception {
    return routeState(smartStatus());
  }

  /** The route state; a smart route's phase and epoch come from its status, read once. */
  private JSONObject routeState(JSONObject status) throws Exception {
    JSONArray list = new JSONArray();
    for (int index = 0; index < profiles.length(); index++) {
      list.put(describe(profiles.getJSONObject(index)));
    }
    // Defaults to down with epoch 0. A global route counts as up only while the backend reports
    // the tunnel UP.
    String phase = "down";
    long epoch = 0;
    if (status != null) {
      phase = status.getString("phase");
      epoch = status.getLong("routeEpoch");
    } else if (activeId != null && !"smart".equals(routing)
        && backend().getState(tunnel) == Tunnel.State.UP) {
      phase = "up";
      epoch = globalEpoch;
    }
    // activeId is sent as null whenever the phase is down, so the page sees no active profile even
    // while a started route has not come up yet.
    JSONObject state = new JSONObject().put("profiles", list)
        .put("activeId", "down".equals(phase) ? JSONObject.NULL : activeId)
        .put("routing", routing).put("phase", phase).put("routeEpoch", epoch);
    // AccessPath writes into the same object before it is returned.
    access.writeTo(state);
    return state;
  }

  /**
   * The smart status is read once, so the phase, epoch and counters all come from the same read.
   */
  synchronized JSONObject snapshot(boolean includeTraffic) throws Exception {
    JSONObject status = smartStatus();
    JSONObject state = routeState(status);
    if (!includeTraffic) return state;
    long rx = 0, tx = 0;
    if (status != null) {
      rx = status.optLong("rx");
      tx = status.optLong("tx");
    } else if (!state.isNull("activeId")) {
      Statistics statistics = backend().getStatistics(tunnel);
      rx = statistics.totalRx();
      tx = statistics.totalTx();
    }
    return state.put("rx", rx).put("tx", tx);
  }

  /**
   * Stores the library's normalized wg-quick output rather than the raw input. The id is 16 random
   * bytes printed as 32 hex digits; a byte of -1 prints as "ff", because %02x writes a negative
   * byte as unsigned.
   */
  synchronized Object importFile(InputStream input, String name) throws Exception {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    input.transferTo(text);
    Config config;
    try {
      config = Config.parse(new ByteArrayInputStream(text.toByteArray()));
    } catch (BadConfigException | IOException malformed) {
      throw new UserError("配置无效，请检查 WireGuard 配置或卡密。");
    }
    byte[] random = new byte[16];
    new SecureRandom().nextBytes(random);
    StringBuilder id = new StringBuilder();
    for (byte value : random) id.append(String.format(Locale.ROOT, "%02x", value));
    JSONObject profile = new JSONObject().put("id", id.toString()).put("name", name)
        .put("config", config.toWgQuickString());
    profiles.put(profile);
    save();
    return describe(profile);
  }

  /**
   * Not synchronized itself, since importFile is. Blank or whitespace-only codes are refused
   * before parsing, and redeemed profiles get a fixed name.
   */
  Object redeem(String code) throws Exception {
    if (code.trim().isEmpty()) throw new UserError("请粘贴设备专用卡密。");
    return importFile(new ByteArrayInputStream(code.getBytes(StandardCharsets.UTF_8)), "我的节点");
  }

  /**
   * find runs first, so an unknown id throws before anything is stopped or saved. A running
   * profile is brought down before it leaves the list.
   */
  synchronized void remove(String id) throws Exception {
    find(id);
    if (id.equals(activeId)) down();
    for (int index = 0; index < profiles.length(); index++) {
      if (profiles.getJSONObject(index).getString("id").equals(id)) profiles.remove(index);
    }
    save();
  }

  /**
   * Does nothing when no profile is active. It clears activeId but keeps routing.
   */
  private void down() throws Exception {
    if (activeId == null) return;
    if ("smart".equals(routing)) SplitVpnService.request(context, "down", activeId, null);
    else backend().setState(tunnel, Tunnel.State.DOWN, null);
    activeId = null;
  }

  /**
   * The mode and the profile's config are checked before down, so an unknown mode, unknown id or
   * unparseable config leaves the running route alone. down comes before the start, so switching
   * modes stops the other path first. If the start throws, activeId stays null.
   */
  private void up(String id, String mode) throws Exception {
    if (!"global".equals(mode) && !"smart".equals(mode)) throw new UserError("未知的分流模式。");
    Config config = config(find(id));
    down();
    if ("smart".equals(mode)) {
      String plan = SmartConfig.build(context, config, SmartConfig.policy(context));
      SplitVpnService.request(context, "up", id, plan);
    } else {
      backend().setState(tunnel, Tunnel.State.UP, config);
    }
    activeId = id;
    routing = mode;
  }

  /**
   * Any method other than "disconnect" goes to up, which stops the current route and starts again.
   */
  synchronized void routeChange(String method, String id, String mode) throws Exception {
    if ("disconnect".equals(method)) down();
    else up(id, mode);
  }

  /**
   * Compares the endpoint text without regard to case: a target of [2001:DB8::10]:51820 matches a
   * stored [2001:db8::10]:51820.
   */
  synchronized Object endpointMatch(String id, String target) throws Exception {
    return endpoint(config(find(id))).toLowerCase(Locale.ROOT)
        .equals(target.toLowerCase(Locale.ROOT));
  }

  /** The running profile's state, only while profile id runs on routeEpoch; else null. */
  private JSONObject running(String id, long routeEpoch, String stale) throws Exception {
    JSONObject state = routeState();
    // Null when the id is not the shown active profile, which includes every down phase.
    if (!id.equals(state.opt("activeId"))) return null;
    // A live route with a different epoch is refused with the caller's own message.
    if (state.getLong("routeEpoch") != routeEpoch) throw new UserError(stale);
    return state;
  }

  /**
   * The target is parsed before the route check, so a malformed address is refused even with a
   * stale epoch. Only the first peer is rebuilt: its public key, allowed IPs, preshared key and
   * keepalive are copied, and its endpoint is replaced. The other peers are added unchanged.
   */
  synchronized Object switchEndpoint(String id, String target, long routeEpoch) throws Exception {
    JSONObject profile = find(id);
    InetEndpoint endpoint;
    try {
      endpoint = InetEndpoint.parse(target);
    } catch (ParseException malformed) {
      throw new UserError("节点地址格式无效。");
    }
    // Decided before the config is edited. An inactive profile only has its stored config changed.
    boolean runs = running(id, routeEpoch, "连接已变化，请刷新后重试。") != null;
    Config config = config(profile);
    Config.Builder moved = new Config.Builder().setInterface(config.getInterface());
    for (Peer peer : config.getPeers()) {
      if (peer == config.getPeers().get(0)) {
        Peer.Builder builder = new Peer.Builder().setPublicKey(peer.getPublicKey())
            .addAllowedIps(peer.getAllowedIps()).setEndpoint(endpoint);
        peer.getPreSharedKey().ifPresent(builder::setPreSharedKey);
        if (peer.getPersistentKeepalive().isPresent()) {
          builder.setPersistentKeepalive(peer.getPersistentKeepalive().get());
        }
        peer = builder.build();
      }
      moved.addPeer(peer);
    }
    profile.put("config", moved.build().toWgQuickString());
    save();
    // up stops and restarts the route in its current mode, so a running route gets a new epoch.
    if (runs) up(id, routing);
    return routeState();
  }

  /**
   * Refused unless this profile is active on the given epoch and its phase is up.
   */
  synchronized Object checkEndpoint(String id, long routeEpoch) throws Exception {
    String stale = "连接已变化，请重新检查。";
    JSONObject state = running(id, routeEpoch, stale);
    if (state == null || !"up".equals(state.getString("phase"))) throw new UserError(stale);
    boolean reachable = false;
    Network vpn = NodeGateway.currentVpn(context.getSystemService(ConnectivityManager.class));
    // With no VPN network, or an IOException while probing, the result is unreachable rather than
    // an error.
    if (vpn != null) {
      try {
        HttpURLConnection connection = NodeGateway.open(vpn, "self");
        try {
          // Any HTTP status means the node answered through the tunnel.
          reachable = connection.getResponseCode() >= 100;
        } finally {
          connection.disconnect();
        }
      } catch (IOException unreachable) {
        reachable = false;
      }
    }
    return new JSONObject().put("endpoint", endpoint(config(find(id)))).put("reachable", reachable);
  }
}
