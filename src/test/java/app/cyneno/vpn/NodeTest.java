/*
 * Robolectric tests of the node jobs, run over a global route to CARD's profile against the phone
 * host's node and STUN services. While the route is down, each job gives its own message or an
 * empty result. While it is up, the tests read the node through the tunnel, administer cards with
 * token and revision checks, and measure UDP paths, including cancellation and a mismatched IPv6
 * reference.
 */
package app.cyneno.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cyneno.vpn.host.Node;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The node jobs against the node and STUN stand-ins, through the VPN. */
@RunWith(RobolectricTestRunner.class)
public class NodeTest extends AppCase {
  /**
   * Set by up and used by admin for each nodeAdmin call.
   */
  private String id;
  private JSONObject route;

  private void up() throws Exception {
    id = redeem(CARD);
    route = connect(id, "global");
  }

  private JSONObject admin(String action, JSONObject fields) throws Exception {
    // Uses Node.TOKEN unless the fields carry their own token. Each call is tied to the current
    // route's id, global routing and epoch.
    return reply("nodeAdmin", fields.put("action", action)
        .put("token", fields.optString("token", Node.TOKEN)).put("id", id)
        .put("routing", "global").put("routeEpoch", route.getLong("routeEpoch")));
  }

  @Test
  public void answersEachNodeJobWithItsOwnMessageWhileDown() throws Exception {
    // Down: reference and stunTargets answer with empty lists, while the other jobs return errors.
    assertEquals(new JSONArray().toString(), result("reference", new JSONObject()).toString());
    assertEquals("请连接小猪东京节点后检查更新。", error("releaseStatus", new JSONObject()));
    assertEquals("请连接小猪东京节点后检查更新。", error("openReleasePage", new JSONObject()));
    assertEquals("请先连接东京节点。", error("quality", new JSONObject()));
    assertEquals("[]", result("stunTargets", new JSONObject()).toString());
    assertEquals("节点已切换，请重新登录管理后台。", error("nodeAdmin", new JSONObject()));
  }

  @Test
  public void readsTheNodeThroughTheTunnel() throws Exception {
    up();
    JSONObject before = (JSONObject) result("uplinkUsage", new JSONObject());
    // Up: reference lists the node's expected addresses.
    assertEquals(new JSONArray(Node.expected).toString(), result("reference", new JSONObject()).toString());
    assertEquals("26.12.1", ((JSONObject) result("releaseStatus", new JSONObject())).getString("version"));
    result("openReleasePage", new JSONObject());
    phone.pump();
    assertTrue(printed.contains("browser http://127.0.0.1:8790/"));
    JSONObject check = (JSONObject) result("checkEndpoint",
        new JSONObject().put("id", id).put("routeEpoch", route.getLong("routeEpoch")));
    assertTrue(check.getBoolean("reachable"));
    assertEquals("连接已变化，请重新检查。", error("checkEndpoint",
        new JSONObject().put("id", id).put("routeEpoch", 1)));
    JSONArray stun = (JSONArray) result("stunTargets", new JSONObject());
    // The first STUN target is written out in full, uncompressed form.
    assertEquals("2001:db8:0:0:0:0:0:1", stun.getString(0));
    // The node's traffic moved the physical interface's counters.
    JSONObject after = (JSONObject) result("uplinkUsage", new JSONObject());
    assertEquals("lo", after.getJSONArray("interfaces").getString(0));
    assertTrue(after.getLong("rx") > before.getLong("rx"));
    assertTrue(after.getLong("tx") > before.getLong("tx"));
  }

  @Test
  public void administersCards() throws Exception {
    up();
    JSONObject card = admin("create", new JSONObject().put("name", "phone-1")
        .put("platform", "android")).getJSONObject("result");
    String cardId = card.getString("id");
    JSONObject named = new JSONObject().put("name", "phone-1").put("cardId", cardId);
    String config = admin("export", named).getJSONObject("result").getString("config");
    // A card created and exported through the node redeems to a profile with CARD's endpoint.
    assertEquals("203.0.113.10:51820", ((JSONObject) result("redeem",
        new JSONObject().put("code", config))).getString("endpoint"));
    JSONObject notes = new JSONObject().put("owner", "猪").put("network", "home").put("memo", "");
    // setNotes with revision 0 moves the notes to revision 1. Repeating it with revision 0 is then
    // refused as a conflicting edit.
    assertEquals(1, admin("setNotes", new JSONObject(named.toString()).put("notes", notes)
        .put("revision", 0)).getJSONObject("result").getLong("revision"));
    assertEquals("备注已被修改，请刷新后重试。", admin("setNotes", new JSONObject(named.toString())
        .put("notes", notes).put("revision", 0)).getString("error"));
    admin("setPlatform", new JSONObject(named.toString()).put("platform", "windows"));
    JSONObject listed = admin("list", new JSONObject()).getJSONObject("result")
        .getJSONArray("cards").getJSONObject(0);
    assertEquals("windows", listed.getString("platform"));
    assertEquals("猪", listed.getJSONObject("notes").getString("owner"));
    admin("revoke", new JSONObject(named.toString()));
    assertEquals(0, admin("list", new JSONObject()).getJSONObject("result")
        .getJSONArray("cards").length());
    // A wrong token is refused even while the route is up.
    assertEquals("管理员口令不正确。",
        admin("list", new JSONObject().put("token", "w".repeat(32))).getString("error"));
  }

  @Test
  public void measuresTheGatewayPathAndCancels() throws Exception {
    up();
    JSONObject payload = new JSONObject().put("path", "gateway4").put("packetSizes", true)
        .put("details", true).put("token", "0123456789abcdef01234567");
    JSONObject quality = (JSONObject) result("quality", payload);
    assertTrue(printed.stream().anyMatch(line -> line.contains("\"progress\":\"quality-ready\"")));
    // The gateway4 path sends 30 probes; all arrive and are echoed, and the median never exceeds
    // p95.
    assertEquals(30, quality.getInt("sent"));
    assertEquals(30, quality.getInt("arrived"));
    assertEquals(30, quality.getInt("echoed"));
    assertEquals(30, quality.getJSONArray("samples").length());
    assertTrue(quality.getLong("median") <= quality.getLong("p95"));
    phone.post(new JSONObject().put("id", 80).put("method", "quality").put("payload", payload)
        .toString());
    phone.post("{\"id\":81,\"method\":\"cancelQuality\",\"payload\":{\"token\":\"0123456789abcdef01234567\"}}");
    // Waits up to 400 rounds of 10 ms for the reply to id 80.
    for (int wait = 0; wait < 400 && printed.stream().noneMatch(l -> l.startsWith("{\"id\":80,")); wait++) {
      phone.pump();
      Thread.sleep(10);
    }
    // Stopped with an error, whether the cancel came before the run started or during it.
    assertTrue(printed.stream().anyMatch(l -> l.startsWith("{\"id\":80,\"error\":")));
  }

  @Test
  public void measuresPublicIpv6AgainstTheReference() throws Exception {
    up();
    JSONObject quality = (JSONObject) result("quality", new JSONObject().put("path", "public6"));
    assertEquals(12, quality.getInt("sent"));
    assertEquals(12, quality.getInt("echoed"));
    // Swaps in a different reference address, and the finally block restores the shared static
    // list for the other tests.
    String reference = Node.expected.remove(0);
    try {
      Node.expected.add("2001:db8::99");
      assertEquals("公网 UDP 测点看到的 IPv6 出口与节点基准不一致。",
          error("quality", new JSONObject().put("path", "public6")));
    } finally {
      Node.expected.clear();
      Node.expected.add(reference);
    }
  }
}
