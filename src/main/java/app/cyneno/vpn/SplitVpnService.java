/*
 * Runs the split-routing tunnel as a foreground VPN service. request sends a start or stop command
 * and blocks until the reply arrives. The service then establishes the tun interface and starts
 * the core on a physical network, and status reads the live state from a small JSON file. All
 * mutable state is touched only on the single loop thread, which handles commands, network
 * callbacks, a two-second tick and teardown. When the physical network changes, the core is
 * restarted on the new network while the tunnel descriptor and the traffic totals are kept.
 */
package app.cyneno.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import go.Seq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SplitVpnService extends VpnService {
    /**
     * Passed to setUnderlyingNetworks to report that the VPN currently has no underlying network.
     */
    private static final Network[] OFFLINE = new Network[0];
    /**
     * Serializes every read and write of the fields below, so they need no locking.
     */
    private final ScheduledExecutorService loop =
        Executors.newSingleThreadScheduledExecutor();
    private AndroidRouter core;
    private ParcelFileDescriptor tunnel;
    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback changes;
    private String plan, id;
    private File routingData;
    /**
     * rx and tx are totals across core restarts, and baseRx and baseTx are the part carried from
     * earlier runs. sealedAt is the uptime of the last status write, and pathEpoch grows on each
     * uplink change. retryAt is the elapsed-realtime deadline for the next restart, or 0 when none
     * is pending.
     */
    private long rx, tx, baseRx, baseTx, sealedAt, pathEpoch, retryAt;
    private long retryDelay;
    /**
     * preferred is the network the core should run on, and uplink is the one it is actually
     * running on, which is null while waiting.
     */
    private Network uplink, preferred;
    private static AtomicFile statusFile(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "split-status.json"));
    }

    static JSONObject status(Context context) {
        try {
            // The base file is read as it is: AtomicFile.readFully would delete a record that the
            // loop is still writing, and that record would be lost.
            JSONObject value = new JSONObject(
                new String(Files.readAllBytes(statusFile(context).getBaseFile().toPath()),
                    StandardCharsets.UTF_8));
            // A record older than 60 seconds, or stamped later than the current uptime, yields
            // null. So does a missing or unreadable file or a record without an id.
            long age = SystemClock.uptimeMillis() - value.getLong("stamp");
            if (age < 0 || age >= 60_000 || !value.has("id")) return null;
            return value;
        } catch (Exception ignored) {
            return null;
        }
    }

    static void request(Context context, String operation, String credential,
                        String plan) throws Exception {
        CountDownLatch completed = new CountDownLatch(1);
        // The one-element array lets the receiver pass the error text back to this method.
        String[] failure = {null};
        // With a null handler the result is delivered on the thread that calls send, which is the
        // service's loop thread.
        ResultReceiver reply = new ResultReceiver(null) {
            @Override protected void onReceiveResult(int result, Bundle data) {
                if (result != 0) failure[0] = data.getString("error");
                completed.countDown();
            }
        };
        Intent command = new Intent(context, SplitVpnService.class)
            .putExtra("op", operation).putExtra("id", credential)
            .putExtra("reply", reply);
        if (plan != null) command.putExtra("config", plan);
        context.startForegroundService(command);
        // Blocks the caller for up to 22 seconds. A timeout is reported as a user error even if
        // the service finishes later.
        if (!completed.await(22, TimeUnit.SECONDS)) {
            throw new VpnController.UserError("智能分流启动超时。");
        }
        if (failure[0] != null) throw new VpnController.UserError(failure[0]);
    }

    @Override public void onCreate() {
        super.onCreate();
        cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("route", "隧道状态",
                NotificationManager.IMPORTANCE_LOW));
        // The service goes foreground at once, as a service started through startForegroundService
        // must.
        startForeground(27, new Notification.Builder(this, "route")
            .setContentTitle("little pig VPN").setContentText("智能分流")
            .setSmallIcon(android.R.drawable.ic_lock_lock).setOngoing(true).build());
        // Each tick first retries a pending restart whose deadline has passed, then refreshes the
        // status file.
        loop.scheduleWithFixedDelay(() -> {
            if (retryAt != 0 && SystemClock.elapsedRealtime() >= retryAt) restoreUplink();
            count();
        }, 0, 2, TimeUnit.SECONDS);
    }

    @Override public int onStartCommand(Intent intent, int flags, int start) {
        // A null intent carries no command or plan, so the service stops instead of running empty.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        ResultReceiver reply = intent.getParcelableExtra("reply");
        // The work runs on the loop thread, in order with network callbacks and the tick. The
        // reply is sent only after the work finishes, which releases the waiting request.
        loop.execute(() -> {
            int result = 0;
            Bundle payload = new Bundle();
            try {
                if ("down".equals(intent.getStringExtra("op"))) {
                    stopCore();
                    stopSelf();
                } else {
                    startCore(intent.getStringExtra("id"),
                        intent.getStringExtra("config"));
                    count();
                }
            } catch (Exception error) {
                // Only debuggable builds log the cause, and runs of 32 or more token-like
                // characters are masked before logging.
                if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    String detail = String.valueOf(error.getMessage()).replaceAll(
                        "[A-Za-z0-9+/=_-]{32,}", "[redacted]");
                    Log.w("LittlePigRoute", error.getClass().getSimpleName() + ": " + detail);
                }
                // The caller always gets the same generic message. The teardown leaves core null,
                // so a later start is not refused.
                // VpnController stops a session before it starts one, so a start meets a running
                // core only when an earlier request timed out and the controller lost that
                // session; this teardown lets the next connect through.
                payload.putString("error", "智能分流未启动，请检查 VPN 权限、节点配置及物理网络。");
                result = 1;
                stopCore();
                stopSelf();
            }
            if (reply != null) reply.send(result, payload);
        });
        return START_NOT_STICKY;
    }

    private boolean usable(Network network) {
        // A network qualifies only if it is not a VPN and has internet capability. A null network,
        // or one with no capabilities, fails.
        NetworkCapabilities capabilities =
            network == null ? null : cm.getNetworkCapabilities(network);
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void startCore(String credential, String routePlan) throws Exception {
        // A second start without a stop, or a start without a plan or credential, is refused.
        if (core != null || routePlan == null || credential == null) {
            throw new IllegalStateException();
        }
        // Prefers the active network and otherwise takes the first usable one. With none, the
        // tunnel still comes up and the core waits for the network callback.
        Network network = cm.getActiveNetwork();
        if (!usable(network)) {
            network = null;
            for (Network candidate : cm.getAllNetworks()) {
                if (usable(candidate)) {
                    network = candidate;
                    break;
                }
            }
        }
        // Bind the process to the physical uplink so the core's own sockets bypass the tunnel.
        if (network != null && !cm.bindProcessToNetwork(network)) network = null;
        JSONObject json = new JSONObject(routePlan);
        // The tun MTU is read from the first inbound, the same field SmartConfig.build sets.
        int mtu = json.getJSONArray("inbounds").getJSONObject(0)
            .getJSONObject("settings").getInt("mtu");
        VpnService.Builder builder = new VpnService.Builder()
            .setSession("little pig · 智能分流").setMtu(mtu)
            .addAddress("198.18.71.2", 30).addAddress("fdac:7981:71::2", 126)
            .addRoute("0.0.0.0", 0).addRoute("::", 0)
            .addDnsServer("1.1.1.1").addDnsServer("2606:4700:4700::1111");
        builder.setUnderlyingNetworks(network == null ? OFFLINE : new Network[]{network});
        // Packages under chinaApps are excluded from the tunnel and use the physical network
        // directly. Ones that are not installed are skipped.
        JSONArray chinaApps = SmartConfig.policy(this).getJSONArray("chinaApps");
        for (int index = 0; index < chinaApps.length(); index++) {
            try { builder.addDisallowedApplication(chinaApps.getString(index)); }
            catch (PackageManager.NameNotFoundException ignored) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);
        // establish returns null when VPN permission is missing or revoked, which aborts the
        // start.
        tunnel = builder.establish();
        if (tunnel == null) throw new IllegalStateException();
        Seq.setContext(getApplicationContext());
        routingData = SmartConfig.prepareRoutingData(this);
        core = new AndroidRouter(this, cm);
        plan = routePlan;
        id = credential;
        rx = tx = baseRx = baseTx = sealedAt = retryAt = 0;
        retryDelay = 1_000;
        preferred = network;
        // With no network the core is not started and uplink stays null, so status reports waiting
        // until onAvailable arrives.
        if (network != null) {
            core.start(routePlan, routingData, tunnel.getFd());
            uplink = network;
        }
        pathEpoch = SystemClock.elapsedRealtime();
        changes = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network available) { postUplink(this, available, false); }
            @Override public void onLost(Network lost) { postUplink(this, lost, true); }
        };
        // The callback stays registered until stopCore unregisters it.
        cm.requestNetwork(new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), changes);
    }

    private void postUplink(ConnectivityManager.NetworkCallback source, Network signal,
                            boolean lost) {
        try {
            loop.execute(() -> {
                // Events from an earlier session's callback are ignored. Losing a network other
                // than the preferred one changes nothing.
                if (changes != source || (lost && !signal.equals(preferred))) return;
                Network desired = lost ? null : signal;
                // A repeated onAvailable for the current target leaves the running core alone.
                if (Objects.equals(preferred, desired)) return;
                // Carry the counters over, since the restarted core counts from zero.
                if (uplink != null) {
                    count();
                    baseRx = rx;
                    baseTx = tx;
                }
                preferred = desired;
                uplink = null;
                retryDelay = 1_000;
                // pathEpoch always grows: a previous value of 5000 with the clock at 5000 becomes
                // 5001.
                pathEpoch = Math.max(pathEpoch + 1, SystemClock.elapsedRealtime());
                restoreUplink();
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    // Restarts the core on the preferred network, backing off on failure.
    private void restoreUplink() {
        retryAt = 0;
        try {
            // The tunnel reports no underlying network while the core is down.
            setUnderlyingNetworks(OFFLINE);
            core.stop();
            if (preferred != null) {
                // Binding the process first makes the new core's sockets use the preferred
                // network. When preferred is null, the core simply stays stopped.
                if (!cm.bindProcessToNetwork(preferred)) throw new IOException("Uplink unavailable");
                core.start(plan, routingData, tunnel.getFd());
                // A false return means the VPN is no longer active, which counts as a failed
                // attempt.
                if (!setUnderlyingNetworks(new Network[]{preferred})) {
                    throw new IOException("VPN no longer active");
                }
                uplink = preferred;
            }
        } catch (Exception error) {
            // The delay doubles on each failure: 1, 2, 4, 8, then 15 seconds. Because the tick
            // runs every two seconds, an attempt can start up to two seconds late, and uplink
            // stays null in the meantime.
            retryAt = SystemClock.elapsedRealtime() + retryDelay;
            retryDelay = Math.min(retryDelay * 2, 15_000);
        }
        // Clearing sealedAt forces count to write the new phase at once.
        sealedAt = 0;
        count();
    }

    private void count() {
        // Nothing is written before startCore finishes or after stopCore.
        if (core == null || id == null) return;
        try {
            long previousRx = rx, previousTx = tx;
            try {
                // The core counts from its own start, so the carried base is added. A failed read
                // keeps the previous totals.
                JSONObject live = uplink == null ? null : core.totals();
                if (live != null) {
                    rx = baseRx + live.optLong("downlink");
                    tx = baseTx + live.optLong("uplink");
                }
            } catch (Exception ignored) {}
            long now = SystemClock.uptimeMillis();
            // An unchanged status is still rewritten at least every 20 seconds, well inside the
            // 60-second window that status accepts.
            if (sealedAt != 0 && previousRx == rx && previousTx == tx
                && now - sealedAt < 20_000) return;
            JSONObject value = new JSONObject().put("id", id).put("stamp", now)
                .put("rx", rx).put("tx", tx).put("phase", uplink == null ? "waiting" : "up")
                .put("routeEpoch", pathEpoch);
            // network means no physical network is known. router means a network exists but the
            // core is not yet up on it.
            if (uplink == null) value.put("waitingFor", preferred == null ? "network" : "router");
            AtomicFile file = statusFile(this);
            FileOutputStream writer = file.startWrite();
            try {
                writer.write(value.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(writer);
                sealedAt = now;
            } catch (Exception error) {
                // failWrite discards the partial file and keeps the previous record. sealedAt
                // stays unchanged, so the next tick tries again.
                file.failWrite(writer);
            }
        } catch (Exception ignored) {}
    }

    private void stopCore() {
        // Callbacks are removed first so no further uplink changes are posted, then the core and
        // the tun descriptor are closed. Deleting the status file makes status return null, and
        // the process binding is released last.
        if (changes != null) {
            try { cm.unregisterNetworkCallback(changes); }
            catch (RuntimeException ignored) {}
            changes = null;
        }
        if (core != null) { core.release(); core = null; }
        if (tunnel != null) {
            try { tunnel.close(); } catch (Exception ignored) {}
            tunnel = null;
        }
        id = plan = null;
        routingData = null;
        preferred = uplink = null;
        retryAt = 0;
        statusFile(this).delete();
        cm.bindProcessToNetwork(null);
    }

    @Override public void onRevoke() {
        // Teardown is queued behind any command already on the loop.
        loop.execute(() -> { stopCore(); stopSelf(); });
    }

    @Override public void onDestroy() {
        // shutdown still runs the queued stopCore but cancels the periodic tick.
        loop.execute(this::stopCore);
        loop.shutdown();
        super.onDestroy();
    }
}
