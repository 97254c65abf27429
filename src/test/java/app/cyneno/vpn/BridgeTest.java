/*
 * Robolectric tests of the bridge's jobs, each on a fresh phone: serving the page, the picker and
 * redeem paths into the profile list, consent, global routes up and down, endpoint switching
 * guarded by the route epoch, and the diagnostic and package checks.
 */
package app.cyneno.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import app.cyneno.vpn.host.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bridge's jobs on profiles, consent, routes and the phone. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppCase {
  @Test
  public void servesThePageAndOnlyTheAllowedProbes() {
    // The first printed line is the page load.
    assertEquals("page https://appassets.androidplatform.net/assets/index.html 200", printed.get(0));
    assertEquals(404, Phone.status(phone.serve("https://appassets.androidplatform.net/assets/none.html")));
    // The two probe addresses get null from serve, while another path on the same probe host gets
    // 404.
    assertEquals(null, phone.serve("https://api6.ipify.org/"));
    assertEquals(null, phone.serve("https://speed.cloudflare.com/__down?bytes=1000"));
    assertEquals(404, Phone.status(phone.serve("https://speed.cloudflare.com/other")));
    assertNotEquals(null, phone.activity().getDrawable(R.drawable.little_pig_art));
  }

  @Test
  public void importsThroughThePickerAndCancels() throws Exception {
    // Posted raw so the picker can be answered before any reply.
    phone.post("{\"id\":90,\"method\":\"importFile\",\"payload\":{}}");
    phone.pump();
    // The profile name is the file name without its extension: "Tokyo.CONF" gives "Tokyo".
    phone.act("pick " + file("Tokyo.CONF", CARD));
    String name = snapshot().getJSONArray("profiles").getJSONObject(0).getString("name");
    assertEquals("Tokyo", name);
    phone.post("{\"id\":91,\"method\":\"importFile\",\"payload\":{}}");
    phone.pump();
    phone.act("cancel");
    // A cancelled pick replies with a null result and adds no profile.
    assertEquals("{\"id\":91,\"result\":null}", printed.get(printed.size() - 1));
    assertEquals(1, snapshot().getJSONArray("profiles").length());
  }

  @Test
  public void refusesMalformedCardsAndUnknownIds() throws Exception {
    assertEquals("配置无效，请检查 WireGuard 配置或卡密。",
        error("redeem", new JSONObject().put("code", "[Interface]\nAddress = x\n")));
    assertEquals("请粘贴设备专用卡密。", error("redeem", new JSONObject().put("code", " ")));
    assertEquals("未找到该配置，请刷新后重试。", error("remove", new JSONObject().put("id", "nope")));
    assertEquals("无效的客户端操作。", error("unknown", new JSONObject()));
    assertEquals(0, snapshot().getJSONArray("profiles").length());
  }

  @Test
  public void refusedConsentKeepsTheRouteDown() throws Exception {
    String id = redeem(CARD);
    // Refusing the prompt ends the call with an error, and the route stays down.
    phone.post(new JSONObject().put("id", 92).put("method", "connect")
        .put("payload", new JSONObject().put("id", id)).toString());
    phone.pump();
    phone.act("refuse");
    phone.pump();
    assertTrue(printed.contains("{\"id\":92,\"error\":\"请在安卓系统提示中允许 VPN 连接。\"}"));
    assertEquals("down", snapshot().getString("phase"));
  }

  @Test
  public void connectsGloballyCountsTrafficAndDisconnects() throws Exception {
    String id = redeem(CARD);
    JSONObject up = connect(id, "global");
    assertEquals(id, up.getString("activeId"));
    assertEquals("up", up.getString("phase"));
    // The counters come from the backend's statistics, so 2600 sent bytes show as tx 2600.
    phone.act("send 2600");
    assertEquals(2600, await("tx", 2600).getLong("tx"));
    result("disconnect", new JSONObject());
    JSONObject down = snapshot();
    assertEquals("down", down.getString("phase"));
    assertTrue(down.isNull("activeId"));
    ConnectivityManager networks = phone.activity().getSystemService(ConnectivityManager.class);
    // After disconnecting, the active network has no VPN transport.
    assertFalse(networks.getNetworkCapabilities(networks.getActiveNetwork())
        .hasTransport(NetworkCapabilities.TRANSPORT_VPN));
  }

  @Test
  public void reconnectsGloballyAndStaysUp() throws Exception {
    String id = redeem(CARD);
    connect(id, "global");
    phone.post(new JSONObject().put("id", 93).put("method", "reconnect")
        .put("payload", new JSONObject().put("id", id).put("routing", "global")).toString());
    // The route goes down and up again before the phone runs the services' lifecycles.
    Thread.sleep(500);
    pumpFor(1500);
    assertTrue(printed.contains("{\"id\":93,\"result\":null}"));
    assertEquals("up", snapshot().getString("phase"));
  }

  @Test
  public void switchesEndpointOnlyOnTheCurrentRoute() throws Exception {
    String id = redeem(CARD);
    long epoch = connect(id, "global").getLong("routeEpoch");
    JSONObject move = new JSONObject().put("id", id).put("target", "[2001:db8::10]:51820");
    // A stale epoch is refused. With the right epoch, the malformed "nowhere" target is refused
    // next.
    assertEquals("连接已变化，请刷新后重试。", error("switchEndpoint", move.put("routeEpoch", epoch - 1)));
    assertEquals("节点地址格式无效。", error("switchEndpoint",
        new JSONObject().put("id", id).put("target", "nowhere").put("routeEpoch", epoch)));
    JSONObject moved = (JSONObject) result("switchEndpoint", move.put("routeEpoch", epoch));
    assertEquals("up", moved.getString("phase"));
    // Switching the endpoint restarts the running route, which gives it a new epoch.
    assertNotEquals(epoch, moved.getLong("routeEpoch"));
    assertEquals(Boolean.TRUE, result("endpointMatch",
        new JSONObject().put("id", id).put("target", "[2001:DB8::10]:51820")));
    // After the switch, the old endpoint no longer matches.
    assertEquals(Boolean.FALSE, result("endpointMatch",
        new JSONObject().put("id", id).put("target", "203.0.113.10:51820")));
  }

  @Test
  public void removesARunningProfile() throws Exception {
    String id = redeem(CARD);
    connect(id, "global");
    // Removing the active profile also brings its route down.
    result("remove", new JSONObject().put("id", id));
    JSONObject state = snapshot();
    assertEquals(0, state.getJSONArray("profiles").length());
    assertEquals("down", state.getString("phase"));
  }

  @Test
  public void opensDiagnosticsAndReportsThePhone() throws Exception {
    // Each known site opens through a printed line, and an unknown one is refused.
    result("diagnostic", new JSONObject().put("site", "net-coffee"));
    phone.pump();
    assertTrue(printed.contains("diagnostic https://ip.net.coffee/"));
    result("diagnostic", new JSONObject().put("site", "network").put("language", "en")
        .put("browser", true));
    phone.pump();
    assertTrue(printed.contains("browser https://check.1ms.dog/"));
    assertEquals("未知的诊断工具。", error("diagnostic", new JSONObject().put("site", "x")));
    assertFalse(((JSONObject) result("uuStatus", new JSONObject())).getBoolean("installed"));
    // After the package is installed, uuStatus reports it as installed.
    phone.act("install com.netease.uuremote");
    assertTrue(((JSONObject) result("uuStatus", new JSONObject())).getBoolean("installed"));
  }
}
