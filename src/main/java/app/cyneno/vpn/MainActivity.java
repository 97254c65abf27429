/*
 * Runs a bundled web page in a WebView and serves it as the front end for the VPN controller. Page
 * assets load from a virtual https origin, and the page sends JSON requests through a web message
 * listener. receive dispatches each request by method name, and respond posts back a JSON reply
 * that carries the same id and either a result or an error. Most commands run on engine.worker
 * through work() and reply on the UI thread. File import and VPN consent wait in awaitingActivity
 * until onActivityResult. Path-quality runs on their own thread, guarded by measurement and
 * measurementToken.
 */
package app.cyneno.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * ORIGIN is the only origin the message listener accepts and the base URL of index.html. HOST
     * must match it, and isLocal also requires the default port.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String HOST = "appassets.androidplatform.net";
    /**
     * These request codes tell the file picker and the VPN consent screen apart in
     * onActivityResult. Results with any other code are ignored.
     */
    private static final int PICK_CONFIG = 51;
    private static final int ALLOW_VPN = 52;
    private VpnController engine;
    private WebView webView;
    /**
     * Holds the single request waiting for a system activity. reserve sets it, and
     * onActivityResult or a launch failure clears it.
     */
    private Request awaitingActivity;
    /**
     * Non-null while a quality measurement is running, and cleared only in finishMeasure on the UI
     * thread. measurementToken is the value a cancelQuality request must echo to stop it.
     */
    private PathQuality measurement;
    private String measurementToken;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Remote WebView debugging is turned on only when the app is built as debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        engine = VpnController.get(this);
        // Without message-listener support the page cannot reach the app, so a plain notice is
        // shown instead. webView stays null, which turns every later respond into a no-op.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            TextView unsupported = new TextView(this);
            unsupported.setText("请更新 Android System WebView 后重新打开 little pig VPN。");
            unsupported.setGravity(Gravity.CENTER);
            unsupported.setPadding(26, 26, 26, 26);
            setContentView(unsupported);
            return;
        }
        // Only /assets/ paths on the virtual host are served, from the APK assets. Any other path
        // makes the loader return null, which becomes the 404 below.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // File and content access are off, so the page reaches local content only through the
        // asset loader.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                // Returning true cancels any navigation to a non-local URL, which keeps the main
                // frame on the asset origin.
                return !isLocal(request.getUrl());
            }

            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                Uri probe = request.getUrl();
                // Public IP and speed test probes go straight to the network.
                if (!request.isForMainFrame() && "https".equals(probe.getScheme())
                        && probe.getPort() == -1
                        && ("api.ipify.org".equals(probe.getHost())
                        || "api6.ipify.org".equals(probe.getHost()))
                        && "/".equals(probe.getPath())) return null;
                // Only an https, default-port subresource request for one of these three exact
                // paths is passed through. getPath excludes the query, so any query string is
                // allowed.
                if (!request.isForMainFrame() && "https".equals(probe.getScheme())
                        && probe.getPort() == -1
                        && "speed.cloudflare.com".equals(probe.getHost())
                        && ("/__down".equals(probe.getPath())
                        || "/__up".equals(probe.getPath())
                        || "/cdn-cgi/trace".equals(probe.getPath())))
                    return null;
                // Every other request gets an empty 404 rather than a network fetch. This includes
                // non-local hosts and local paths the loader does not know.
                WebResourceResponse response = isLocal(request.getUrl())
                        ? loader.shouldInterceptRequest(request.getUrl()) : null;
                return response != null ? response : new WebResourceResponse(
                        "text/plain", "utf-8", 404, "Not Found",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
        });
        // The listener is registered only for ORIGIN, and receive checks both the frame and the
        // origin again.
        WebViewCompat.addWebMessageListener(webView, "cynenoAndroid",
                Collections.singleton(ORIGIN), this::receive);
        // On API 30 and later the window draws edge to edge. The wrapper is padded by the system
        // bar, cutout and keyboard insets so page content stays visible. Returning CONSUMED keeps
        // the WebView from applying the same insets again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            FrameLayout application = new FrameLayout(this);
            application.addView(webView);
            application.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return WindowInsets.CONSUMED;
            });
            setContentView(application);
        } else setContentView(webView);
        webView.loadUrl(ORIGIN + "/assets/index.html");
    }

    /**
     * For example, https on HOST with no port is local. http on HOST, or https on HOST with port
     * 8443, is not.
     */
    private static boolean isLocal(Uri candidate) {
        return "https".equals(candidate.getScheme()) && HOST.equals(candidate.getHost())
                && candidate.getPort() == -1;
    }

    /**
     * Messages from subframes or other origins, null data, or data over 185,000 characters are
     * dropped with no reply. Every accepted branch replies through respond, either at once or
     * later from the worker, a callback or onActivityResult.
     */
    private void receive(WebView view, WebMessageCompat message, Uri origin,
            boolean main, JavaScriptReplyProxy reply) {
        if (!main || !isLocal(origin)) return;
        String data = message.getData();
        if (data == null || data.length() > 185_000) return;
        try {
            JSONObject request = new JSONObject(data);
            JSONObject payload = request.optJSONObject("payload");
            // id and method are required, because getInt and getString throw when they are
            // missing. payload falls back to an empty object so the opt reads below never meet
            // null.
            Request command = new Request(request.getInt("id"), request.getString("method"),
                    payload == null ? new JSONObject() : payload, reply);
            switch (command.method) {
                case "snapshot":
                    // includeTraffic defaults to true, and the app's versionName is added to the
                    // snapshot.
                    work(command, () -> engine.snapshot(
                            command.payload.optBoolean("includeTraffic", true)).put("version",
                            getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
                    break;
                // updateNetwork throws a UserError unless a recognised endpoint is up. work turns
                // that error into the reply's error message.
                case "releaseStatus": work(command,
                        () -> NodeGateway.release(updateNetwork())); break;
                case "openReleasePage": work(command, () -> {
                    updateNetwork();
                    // Opens an http page on port 8790 of NodeGateway.HOST in whatever app handles
                    // ACTION_VIEW.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://" + NodeGateway.HOST + ":8790/")));
                    return JSONObject.NULL;
                }); break;
                case "reference": work(command, () -> {
                    // When the route is not up, an empty array is returned instead of an error.
                    if (!"up".equals(engine.routeState().optString("phase")))
                        return new JSONArray();
                    return nodeReference();
                }); break;
                // routeEpoch becomes -1 when the page omits it.
                case "checkEndpoint": work(command, () -> engine.checkEndpoint(
                        command.payload.optString("id"),
                        command.payload.optLong("routeEpoch", -1))); break;
                case "endpointMatch": work(command, () -> engine.endpointMatch(
                        command.payload.optString("id"),
                        command.payload.optString("target"))); break;
                case "switchEndpoint":
                    // A running measurement is cancelled first, because the route check after
                    // measuring would reject its result anyway. The cancelled run still replies
                    // through finishMeasure.
                    if (measurement != null) measurement.cancel();
                    work(command, () -> engine.switchEndpoint(
                            command.payload.optString("id"), command.payload.optString("target"),
                            command.payload.optLong("routeEpoch", -1))); break;
                case "nodeAdmin": work(command, () -> nodeAdmin(command.payload)); break;
                case "uplinkUsage": work(command, () -> {
                    // The per-interface TrafficStats counters used below exist only from API 31.
                    // Earlier versions reply with a null result.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                        return JSONObject.NULL;
                    ConnectivityManager manager =
                            getSystemService(ConnectivityManager.class);
                    Set<String> names = new LinkedHashSet<>();
                    long receiveTotal = 0, transmitTotal = 0;
                    // Sum traffic of the physical (non-VPN) interfaces with internet access.
                    for (Network network : manager.getAllNetworks()) {
                        NetworkCapabilities capabilities =
                                manager.getNetworkCapabilities(network);
                        if (capabilities == null
                                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                            continue;
                        LinkProperties route = manager.getLinkProperties(network);
                        String name = route == null ? null : route.getInterfaceName();
                        // The set skips an interface already counted under another network.
                        // Interfaces whose counters come back negative (unsupported) are also
                        // skipped. Example: wlan0 rx 1000 tx 200 plus rmnet0 rx 500 tx 50 gives
                        // interfaces [wlan0, rmnet0], rx 1500 and tx 250.
                        if (name == null || names.contains(name)) continue;
                        long receive = TrafficStats.getRxBytes(name);
                        long transmit = TrafficStats.getTxBytes(name);
                        if (receive < 0 || transmit < 0) continue;
                        names.add(name);
                        receiveTotal += receive;
                        transmitTotal += transmit;
                    }
                    // A null result means no physical internet interface had readable counters.
                    return names.isEmpty() ? JSONObject.NULL : new JSONObject()
                            .put("interfaces", new JSONArray(names))
                            .put("rx", receiveTotal).put("tx", transmitTotal);
                }); break;
                case "uuStatus": work(command, () -> {
                    boolean installed;
                    try {
                        // Reports whether this package is installed: NameNotFoundException means
                        // it is absent.
                        getPackageManager().getApplicationInfo(
                                "com.netease.uuremote", 0);
                        installed = true;
                    } catch (PackageManager.NameNotFoundException missing) {
                        installed = false;
                    }
                    return new JSONObject().put("installed", installed);
                }); break;
                case "stunTargets":
                    // browserTargets delivers its result through a callback. The reply is moved to
                    // the UI thread from there rather than going through work.
                    PublicUdp6.browserTargets(
                            getSystemService(ConnectivityManager.class),
                            targets -> runOnUiThread(
                                    () -> respond(command, targets, null))); break;
                case "quality": measurePath(command); break;
                case "cancelQuality":
                    // Cancels only when the token matches the one stored for the running
                    // measurement. If that run started with no token, a request without a token
                    // matches too, since both are "". The reply here is always an immediate null,
                    // and the measurement itself still replies when it ends.
                    if (measurement != null
                            && command.payload.optString("token").equals(measurementToken))
                        measurement.cancel();
                    respond(command, JSONObject.NULL, null); break;
                case "diagnostic":
                    String site = command.payload.optString("site");
                    boolean english = "en".equals(
                            command.payload.optString("language"));
                    // A null target means the site name is unknown. The browser flag chooses
                    // between an external view of the URL and the in-app DiagnosticActivity. A
                    // launch failure such as no matching activity is reported as an error.
                    Uri target = DiagnosticActivity.site(site, english);
                    if (target == null) respond(command, null, "未知的诊断工具。");
                    else {
                        try {
                            startActivity(
                                    command.payload.optBoolean("browser")
                                            ? new Intent(Intent.ACTION_VIEW, target)
                                            : new Intent(this,
                                            DiagnosticActivity.class)
                                            .putExtra("site", site)
                                            .putExtra("english", english));
                            respond(command, null, null);
                        } catch (RuntimeException unavailable) {
                            respond(command, null, "无法打开诊断页面。");
                        }
                    } break;
                case "redeem": work(command,
                        () -> engine.redeem(command.payload.optString("code"))); break;
                case "importFile": pickFile(command); break;
                // connect and reconnect first pass through VPN consent. disconnect goes straight
                // to the route change.
                case "connect": case "reconnect": prepareVpn(command); break;
                case "disconnect": change(command); break;
                case "remove": work(command, () -> {
                    engine.remove(command.payload.optString("id"));
                    return JSONObject.NULL;
                }); break;
                // An unrecognised method still gets a reply with the same id, carrying an error.
                default: respond(command, JSONObject.NULL, "无效的客户端操作。");
            }
        } catch (Exception ignored) { }
    }

    /**
     * Returns the current VPN network, or throws a user-facing error that work forwards to the
     * page.
     */
    private Network gatewayNetwork() throws VpnController.UserError {
        Network network = NodeGateway.currentVpn(getSystemService(ConnectivityManager.class));
        if (network == null) throw new VpnController.UserError("请先连接节点，再查询节点数据。");
        return network;
    }

    private JSONArray nodeReference() throws Exception {
        return NodeGateway.reference(gatewayNetwork());
    }

    /**
     * Rejects the call unless the route is up and still has the active id, routing and routeEpoch
     * the page logged in with. This keeps admin calls aimed at the node the user opened. The token
     * must then be 32 to 128 letters, digits, underscores or hyphens.
     */
    private JSONObject nodeAdmin(JSONObject payload) throws Exception {
        JSONObject route = engine.routeState();
        if (!"up".equals(route.optString("phase"))
                || !route.getString("activeId").equals(payload.optString("id"))
                || !route.getString("routing").equals(payload.optString("routing"))
                || route.optLong("routeEpoch") != payload.optLong("routeEpoch")) {
            throw new VpnController.UserError("节点已切换，请重新登录管理后台。");
        }
        String token = payload.optString("token");
        if (!token.matches("[A-Za-z0-9_-]{32,128}")) {
            throw new VpnController.UserError("请输入有效的管理员口令。");
        }
        String action = payload.optString("action");
        JSONObject request = new JSONObject().put("action", action);
        if ("setNotes".equals(action)) {
            // The card id "node" addresses the node itself and sends no name. Any other card needs
            // a 32-character lowercase hex id and an ASCII device name.
            String cardId = payload.optString("cardId");
            if (!"node".equals(cardId)) {
                String name = payload.optString("name");
                if (!cardId.matches("[a-f0-9]{32}")
                        || !name.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,31}"))
                    throw new VpnController.UserError("请刷新设备列表后重试。");
                request.put("name", name);
            }
            JSONObject notes = payload.optJSONObject("notes");
            JSONObject normalized = new JSONObject();
            // All three keys must be present as strings. Only these three are copied into the
            // request, so any extra keys the page sends are dropped.
            for (String key : new String[]{"owner", "network", "memo"}) {
                Object value = notes == null ? null : notes.opt(key);
                // Limits count code points, not chars. For example, 40 emoji pass the owner limit
                // of 40 even though length() is 80.
                int limit = "owner".equals(key) ? 40 : "network".equals(key) ? 60 : 200;
                if (!(value instanceof String)
                        || ((String) value).codePointCount(0, ((String) value).length()) > limit)
                    throw new VpnController.UserError("备注格式无效。");
                normalized.put(key, value);
            }
            Object revision = payload.opt("revision");
            // Only non-negative integral JSON numbers are accepted. A double such as 1.5 or a
            // numeric string fails the instanceof checks.
            if (!(revision instanceof Integer) && !(revision instanceof Long)
                    || ((Number) revision).longValue() < 0)
                throw new VpnController.UserError("备注版本无效。");
            request.put("id", cardId).put("revision", revision).put("notes", normalized);
        } else if (!"list".equals(action)) {
            // list needs no further fields. Beyond list and setNotes, only these four actions are
            // allowed.
            if (!"create".equals(action) && !"export".equals(action)
                    && !"revoke".equals(action) && !"setPlatform".equals(action))
                throw new VpnController.UserError("未知的卡密操作。");
            String name = payload.optString("name");
            // create accepts any Unicode letters and digits, spaces, hyphens and underscores, from
            // 1 to 32 characters, but not all blank. Other actions need the ASCII form of an
            // existing name. For example, a name with Chinese characters passes for create but
            // fails for revoke.
            if (name.trim().isEmpty() || !name.matches(
                    "create".equals(action) ? "[\\p{L}\\p{N} _-]{1,32}"
                            : "[A-Za-z0-9][A-Za-z0-9_-]{0,31}"))
                throw new VpnController.UserError(
                        "设备名称可用 1–32 个中英文字母、数字、空格、横线或下划线。");
            request.put("name", name);
            if ("create".equals(action) || "setPlatform".equals(action)) {
                String value = payload.optString("platform");
                if (!"android".equals(value) && !"windows".equals(value))
                    throw new VpnController.UserError("请选择设备类型。");
                request.put("platform", value);
            }
            // Every action except create addresses an existing card by its 32-character hex id.
            if (!"create".equals(action)) {
                String cardId = payload.optString("cardId");
                if (!cardId.matches("[a-f0-9]{32}"))
                    throw new VpnController.UserError("请刷新设备列表后重试。");
                request.put("id", cardId);
            }
        }
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        // The network comes from gatewayNetwork, which is looked up again here after validation.
        HttpURLConnection connection = NodeGateway.open(gatewayNetwork(), "api");
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setFixedLengthStreamingMode(body.length);
            // A list call allows 5 seconds to read; changing actions allow 23 seconds.
            connection.setReadTimeout("list".equals(action) ? 5_000 : 23_000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // 401 means a wrong token, and 200 returns the body as the result. For 400 and 409 the
            // body's error field becomes the message. Any other status fails without reading the
            // body.
            int status = connection.getResponseCode();
            if (status == 401) throw new VpnController.UserError("管理员口令不正确。");
            InputStream input;
            if (status == 200) input = connection.getInputStream();
            else if (status == 400 || status == 409) input = connection.getErrorStream();
            else throw new VpnController.UserError("节点管理暂时不可用。");
            try (InputStream response = input) {
                // getErrorStream can be null when the server sent no body.
                if (response == null) {
                    throw new VpnController.UserError("请刷新设备列表后重试。");
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = response.read(buffer)) != -1) {
                    // The response is capped at 512 KiB. Crossing the cap aborts with an error
                    // rather than buffering further.
                    if (data.size() + read > 512 * 1024)
                        throw new VpnController.UserError("节点管理响应过大。");
                    data.write(buffer, 0, read);
                }
                JSONObject result = new JSONObject(data.toString("UTF-8"));
                if (status == 200) return result;
                throw new VpnController.UserError(result.optString("error", "请刷新设备列表后重试。"));
            }
        } catch (IOException refused) {
            throw new VpnController.UserError("节点暂未应答，请刷新设备列表确认结果。");
        } finally {
            // Runs on every path, including validation errors thrown after the connection was
            // opened.
            connection.disconnect();
        }
    }

    /**
     * Only one measurement may run at a time, and path defaults to gateway4. token must be empty
     * or 24 lowercase hex characters; an empty token turns off progress messages.
     */
    private void measurePath(Request command) {
        if (measurement != null) {
            respond(command, null, "正在测量，请稍候。");
            return;
        }
        String token = command.payload.optString("token");
        String path = command.payload.optString("path", "gateway4");
        if (!path.equals("gateway4") && !path.equals("public6")) {
            respond(command, null, "未知的线路测点。");
            return;
        }
        if (!token.isEmpty() && !token.matches("[a-f0-9]{24}")) {
            respond(command, null, "测量编号无效。");
            return;
        }
        // Packet-size probing is requested only for the gateway4 path.
        PathQuality current = new PathQuality(
                path.equals("gateway4") && command.payload.optBoolean("packetSizes"));
        measurement = current;
        measurementToken = token;
        // The route check runs on engine.worker. The measurement itself runs on a separate named
        // thread, so the worker stays free while it runs.
        engine.worker.execute(() -> {
            JSONObject before;
            try {
                before = engine.routeState();
                // Requires an active profile and an up phase. Any failure here clears the
                // measurement through finishMeasure.
                if (before.isNull("activeId")
                        || !"up".equals(before.optString("phase"))) {
                    throw new VpnController.UserError("请先连接东京节点。");
                }
            } catch (Exception unavailable) {
                finishMeasure(command, null, "请先连接东京节点。");
                return;
            }
            new Thread(() -> {
                try {
                    JSONObject result = current.measure(getSystemService(
                            ConnectivityManager.class),
                            () -> runOnUiThread(() -> {
                        // Progress is posted with the same id and a progress field only while the
                        // activity is alive, this run is still current and a token was given. If
                        // posting fails, the run is cancelled.
                        if (isDestroyed() || measurement != current
                                || token.isEmpty()) return;
                        try {
                            command.reply.postMessage(new JSONObject()
                                    .put("id", command.id)
                                    .put("progress", "quality-ready").toString());
                        } catch (RuntimeException | JSONException ignored) {
                            current.cancel();
                        }
                    }), command.payload.optBoolean("details"),
                            path.equals("public6") ? nodeReference() : null);
                    // The result only counts if the route did not change meanwhile.
                    engine.worker.execute(() -> {
                        try {
                            JSONObject latest =
                                    engine.routeState();
                            // The snapshot taken before the run must still match on active id,
                            // routing, routeEpoch and accessRevision, and the phase must be up.
                            if (!before.getString("activeId").equals(latest.optString("activeId"))
                                    || !before.getString("routing")
                                    .equals(latest.optString("routing"))
                                    || before.optLong("routeEpoch")
                                    != latest.optLong("routeEpoch")
                                    || before.getLong("accessRevision")
                                    != latest.getLong("accessRevision")
                                    || !"up".equals(latest.optString("phase")))
                                throw new Exception();
                            finishMeasure(command, result, null);
                        } catch (Exception changed) {
                            finishMeasure(command, null, "连接已切换，请重新测量。");
                        }
                    });
                } catch (Exception failed) {
                    // A UserError message reaches the page unchanged. Any other failure gets a
                    // message chosen by path.
                    finishMeasure(command, null,
                            failed instanceof VpnController.UserError ? failed.getMessage()
                            : path.equals("public6") ? "公网 IPv6 UDP 测点连接失败。" : "东京测量入口未应答。");
                }
            }, "little-pig-quality").start();
        });
    }

    /**
     * Clears state and replies on the UI thread, the same thread receive runs on. A new quality
     * request is accepted only after this has run.
     */
    private void finishMeasure(Request command, Object result, String error) {
        runOnUiThread(() -> {
            measurement = null;
            measurementToken = null;
            respond(command, result, error);
        });
    }

    /**
     * Allows one pending system activity. A second request gets an error at once while the first
     * keeps waiting.
     */
    private boolean reserve(Request next) {
        if (awaitingActivity != null) {
            respond(next, JSONObject.NULL, "请先完成当前的系统操作。");
            return false;
        }
        awaitingActivity = next;
        return true;
    }

    /**
     * If the picker cannot launch, the reservation is released so later requests are not blocked.
     */
    private void pickFile(Request command) {
        if (!reserve(command)) return;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*");
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(picker, PICK_CONFIG);
        } catch (Exception unavailable) {
            awaitingActivity = null;
            respond(command, JSONObject.NULL, "无法打开系统文件选择器，请粘贴设备专用卡密。");
        }
    }

    private void prepareVpn(Request command) {
        // prepare returns null when consent was already given. The route then changes directly,
        // without a reservation.
        Intent authorization = VpnService.prepare(this);
        if (authorization == null) {
            change(command);
            return;
        }
        if (!reserve(command)) return;
        try {
            startActivityForResult(authorization, ALLOW_VPN);
        } catch (Exception unavailable) {
            awaitingActivity = null;
            respond(command, JSONObject.NULL, "无法打开安卓 VPN 授权界面。");
        }
    }

    /**
     * Any measurement is cancelled first. The method name (connect, reconnect or disconnect) is
     * passed through, and routing defaults to "global".
     */
    private void change(Request command) {
        if (measurement != null) measurement.cancel();
        work(command, () -> {
            engine.routeChange(command.method, command.payload.optString("id"),
                    command.payload.optString("routing", "global"));
            return JSONObject.NULL;
        });
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != PICK_CONFIG && code != ALLOW_VPN) return;
        // The reservation is cleared before handling, so a new system request is possible even if
        // this one fails.
        Request pending = awaitingActivity;
        awaitingActivity = null;
        if (pending == null) return;
        if (code == ALLOW_VPN) {
            if (result == RESULT_OK) change(pending);
            else respond(pending, JSONObject.NULL, "请在安卓系统提示中允许 VPN 连接。");
            return;
        }
        Uri uri = data == null ? null : data.getData();
        // A cancelled picker or a missing URI replies with a null result and no error.
        if (result != RESULT_OK || uri == null) {
            respond(pending, JSONObject.NULL, null);
            return;
        }
        work(pending, () -> {
            // The stream is opened and read on the worker and closed by try-with-resources. A null
            // stream becomes a user error.
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                if (input == null) throw new VpnController.UserError("无法读取所选配置。");
                return engine.importFile(input, fileName(uri));
            }
        });
    }

    /**
     * Removes a trailing .conf in any case, so "home.CONF" becomes "home" while "a.conf.txt" stays
     * as it is. A query failure or an empty cursor falls back to a fixed default name.
     */
    private String fileName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0).replaceFirst("(?i)\\.conf$", "");
            }
        } catch (Exception ignored) { }
        return "我的节点";
    }

    /**
     * Lets the lambdas throw checked exceptions. The returned object becomes the reply's result.
     */
    private interface Action { Object run() throws Exception; }

    /**
     * Runs the action on engine.worker and always replies on the UI thread. A UserError message is
     * passed through, and every other exception is replaced by one fixed message.
     */
    private void work(Request command, Action action) {
        engine.worker.execute(() -> {
            try {
                Object result = action.run();
                runOnUiThread(() -> respond(command, result, null));
            } catch (VpnController.UserError expected) {
                runOnUiThread(() -> respond(command, JSONObject.NULL, expected.getMessage()));
            } catch (Exception failure) {
                runOnUiThread(() -> respond(command, JSONObject.NULL,
                        "操作失败，请检查权限和连接配置后重试。"));
            }
        });
    }

    /**
     * Drops replies after destroy or when no WebView was created. An error takes the place of a
     * result, and a null result is sent as JSON null. Post failures are ignored.
     */
    private void respond(Request command, Object result, String error) {
        if (isDestroyed() || webView == null) return;
        try {
            JSONObject response = new JSONObject().put("id", command.id);
            if (error == null) response.put("result", result == null ? JSONObject.NULL : result);
            else response.put("error", error);
            command.reply.postMessage(response.toString());
        } catch (Exception ignored) { }
    }

    /**
     * Cancels any measurement and nulls webView after destroying it, so replies that arrive later
     * are discarded by respond.
     */
    @Override protected void onDestroy() {
        if (measurement != null) measurement.cancel();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Requires a VPN network, an up phase, and an active profile whose lowercased endpoint equals
     * one of three fixed endpoint strings. If activeId matches no profile, the check fails.
     */
    private Network updateNetwork() throws Exception {
        Network network = NodeGateway.currentVpn(
                getSystemService(ConnectivityManager.class));
        JSONObject route = engine.routeState();
        JSONArray profiles = route.getJSONArray("profiles");
        boolean authoritative = false;
        for (int index = 0; index < profiles.length(); ++index) {
            JSONObject profile = profiles.getJSONObject(index);
            if (profile.optString("id").equals(route.optString("activeId"))) {
                String endpoint = profile.optString("endpoint").toLowerCase(
                        Locale.ROOT);
                authoritative = "203.0.113.10:51820".equals(endpoint)
                        || "203.0.113.10:443".equals(endpoint)
                        || "[2001:db8::10]:51820".equals(endpoint);
                break;
            }
        }
        if (network == null || !authoritative
                || !"up".equals(route.optString("phase"))) {
            throw new VpnController.UserError("请连接小猪东京节点后检查更新。");
        }
        return network;
    }

    /**
     * id is echoed in every reply and progress message. reply is the proxy of the frame that sent
     * the request.
     */
    private record Request(int id, String method, JSONObject payload,
                           JavaScriptReplyProxy reply) {
    }
}
