/*
 * Copies the bundled geoip.dat and geosite.dat assets into an app-private directory and turns a
 * single-peer WireGuard configuration into a routing plan by filling a JSON template. build takes
 * the template and the foreignApps list from the given JSON object. It writes the peer and
 * interface into the first outbound, uses list to turn key objects into strings, and rewrites the
 * process rules for the running SDK level. prepareRoutingData can run on every start, because an
 * asset is copied only when the file on disk has a different length.
 */
package app.cyneno.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;

final class SmartConfig {
    static File prepareRoutingData(Context context) throws IOException {
        File directory = context.getDir("route-data-26.11.9", Context.MODE_PRIVATE);
        // The last argument is the exact byte length the asset must have. It marks an existing
        // copy as current and also checks a fresh copy.
        installAsset(context, directory, "geoip.dat", 2950563L);
        installAsset(context, directory, "geosite.dat", 7760982L);
        return directory;
    }

    private static void installAsset(
            Context context, File directory, String name, long length) throws IOException {
        File destination = new File(directory, name);
        // A file of the expected length counts as installed. A missing file has length 0, so it is
        // always copied.
        if (destination.length() == length) return;
        // The copy goes to a temp file in the same directory, so the final rename can be atomic
        // and a reader never sees a half-written asset.
        File scratch = File.createTempFile(name, ".tmp", directory);
        try (InputStream input = context.getAssets().open(name)) {
            // Files.copy returns the number of bytes written. A wrong count aborts before the
            // destination is touched.
            if (Files.copy(input, scratch.toPath(), StandardCopyOption.REPLACE_EXISTING)
                != length) {
                throw new IOException("Incomplete routing asset " + name);
            }
            Files.move(
                scratch.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is gone, so this only removes what a failed
            // copy left behind.
            Files.deleteIfExists(scratch.toPath());
        }
    }

    static JSONObject policy(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("routing.json");
             BufferedReader reader =
                 new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            // Lines are joined without separators, which does not change how JSON parses.
            for (String line; (line = reader.readLine()) != null;) text.append(line);
            return new JSONObject(text.toString());
        }
    }

    static JSONArray list(Iterable<?> values) {
        JSONArray array = new JSONArray();
        // Each element becomes its toString form, so address objects end up as strings. A null
        // element throws.
        for (Object value : values) array.put(value.toString());
        return array;
    }

    static String build(Context context, Config config, JSONObject policy) throws Exception {
        if (config.getPeers().size() != 1) {
            throw new VpnController.UserError("智能分流需要单对端的全隧道卡密。");
        }
        Peer peer = config.getPeers().get(0);
        if (!peer.getEndpoint().isPresent()
            || peer.getAllowedIps().stream()
            .noneMatch(route -> route.toString().equals("0.0.0.0/0"))) {
            throw new VpnController.UserError("此配置适用于全局模式。智能分流需要默认 IPv4 路由。");
        }
        JSONObject template = policy.getJSONObject("template");
        JSONObject inbound = template.getJSONArray("inbounds")
            .getJSONObject(0).getJSONObject("settings");
        int mtu = config.getInterface().getMtu().orElse(0);
        // When the interface has no MTU, the template's first inbound MTU is used. Values outside
        // 1 to 65535 are rejected.
        if (mtu == 0) mtu = inbound.getInt("mtu");
        if (mtu < 1 || mtu > 65535) throw new VpnController.UserError("节点 MTU 无效，请检查 WireGuard 配置。");
        // The inbound value is raised to at least 1280, while the WireGuard settings keep the raw
        // value. An MTU of 1200 gives 1280 on the inbound and 1200 on the outbound.
        inbound.put("mtu", Math.max(1280, mtu));

        JSONObject wireguard = new JSONObject()
            .put("endpoint", peer.getEndpoint().get().toString())
            .put("publicKey", peer.getPublicKey().toBase64())
            .put("keepAlive", peer.getPersistentKeepalive().orElse(0))
            .put("allowedIPs", list(peer.getAllowedIps()));
        if (peer.getPreSharedKey().isPresent()) {
            wireguard.put("preSharedKey", peer.getPreSharedKey().get().toBase64());
        }
        // The first outbound's settings are replaced whole, so anything the template had there is
        // dropped.
        template.getJSONArray("outbounds").getJSONObject(0).put("settings",
            new JSONObject()
                .put("secretKey",
                    config.getInterface().getKeyPair().getPrivateKey().toBase64())
                .put("address", list(config.getInterface().getAddresses()))
                .put("mtu", mtu)
                .put("peers", new JSONArray().put(wireguard))
                .put("noKernelTun", true));

        JSONArray rules = template.getJSONObject("routing").getJSONArray("rules");
        JSONArray available = new JSONArray();
        // Rules without a process key pass through unchanged. A process rule survives only on SDK
        // 29 or later with outboundTag vpn, and it is rebuilt with the UIDs, as strings, of the
        // installed foreignApps packages. Missing packages are skipped, and the rule is dropped
        // when none remain. Every other process rule is removed.
        for (int index = 0; index < rules.length(); index++) {
            JSONObject rule = rules.getJSONObject(index);
            if (!rule.has("process")) {
                available.put(rule);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && "vpn".equals(rule.getString("outboundTag"))) {
                JSONArray packages = policy.getJSONArray("foreignApps");
                JSONArray processes = new JSONArray();
                for (int packageIndex = 0; packageIndex < packages.length(); packageIndex++) {
                    try {
                        processes.put(Integer.toString(
                            context.getPackageManager().getApplicationInfo(
                                packages.getString(packageIndex), 0).uid));
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                if (processes.length() > 0) {
                    available.put(new JSONObject()
                        .put("process", processes).put("outboundTag", "vpn"));
                }
            }
        }
        template.getJSONObject("routing").put("rules", available);
        return template.toString();
    }
}
