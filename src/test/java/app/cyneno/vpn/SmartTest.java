/*
 * Robolectric tests of smart routing: the plan SmartConfig builds for CARD, a session running
 * through SplitVpnService across a network change, status reads that land during the status file's
 * writes, a late start the controller never saw, and the refusal of a profile without a default
 * IPv4 route.
 */
package app.cyneno.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Smart routing through SplitVpnService and the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmartTest extends AppCase {
  /** The plan that VpnController builds for CARD. */
  private String plan() throws Exception {
    // Built the same way VpnController.up builds it, from CARD and the current policy.
    return SmartConfig.build(phone.activity(),
        com.wireguard.config.Config.parse(new java.io.ByteArrayInputStream(CARD.getBytes())),
        SmartConfig.policy(phone.activity()));
  }

  @Test
  public void buildsThePlanWithTheInstalledForeignApps() throws Exception {
    // With one app installed, the plan's first routing rule lists exactly one process entry.
    phone.act("install com.android.chrome");
    JSONObject plan = new JSONObject(plan());
    assertEquals(1420, plan.getJSONArray("inbounds").getJSONObject(0)
        .getJSONObject("settings").getInt("mtu"));
    JSONObject rule = plan.getJSONObject("routing").getJSONArray("rules").getJSONObject(0);
    assertEquals("[\"10100\"]", rule.getJSONArray("process").toString());
    assertEquals("203.0.113.10:51820", plan.getJSONArray("outbounds").getJSONObject(0)
        .getJSONObject("settings").getJSONArray("peers").getJSONObject(0).getString("endpoint"));
  }

  @Test
  public void runsCountsAcrossANetworkChangeAndStops() throws Exception {
    String id = redeem(CARD);
    connect(id, "smart");
    // Waits, since the phase comes from a status that the service writes only every 2 s.
    JSONObject up = await("phase", "up");
    assertEquals(id, up.getString("activeId"));
    phone.act("send 1500");
    assertEquals(1500, await("tx", 1500).getLong("tx"));
    // After the switch to cellular, the session restarts with a new epoch. The later 500 bytes add
    // to the earlier 1500 to make 2000, so the count carries across the restart.
    phone.act("network cellular");
    await("accessNetwork", "cellular");
    // The engine restarts on the new network (a new route epoch) before the apps send again.
    await(state -> state.optLong("routeEpoch") != up.optLong("routeEpoch"));
    phone.act("send 500");
    JSONObject counted = await("tx", 2000);
    assertEquals(2000, counted.getLong("tx"));
    assertFalse(up.getLong("routeEpoch") == counted.getLong("routeEpoch"));
    result("disconnect", new JSONObject());
    assertEquals("down", snapshot().getString("phase"));
    assertNull(SplitVpnService.status(phone.activity()));
    // Disconnecting also removes the status file.
    assertFalse(new File(phone.activity().getFilesDir(), "split-status.json").exists());
  }

  @Test
  public void aStatusReadDuringTheServicesWriteKeepsThatWrite() throws Exception {
    // The page polls the status while the service's loop writes it, as count does.
    AtomicFile file = new AtomicFile(new File(phone.activity().getFilesDir(), "split-status.json"));
    // Each status read happens between startWrite and finishWrite. The final read sees 2000, the
    // last finished write.
    for (long tx : new long[]{1500, 2000}) {
      FileOutputStream writer = file.startWrite();
      writer.write(new JSONObject().put("id", "route").put("stamp", SystemClock.uptimeMillis())
          .put("tx", tx).toString().getBytes(StandardCharsets.UTF_8));
      SplitVpnService.status(phone.activity());
      file.finishWrite(writer);
    }
    assertEquals(2000, SplitVpnService.status(phone.activity()).getLong("tx"));
  }

  @Test
  public void aStartThatOutlivedItsRequestGivesWayToTheNextConnect() throws Exception {
    String id = redeem(CARD);
    phone.act("given");
    String plan = plan();
    // A start that finishes after its request timed out: the controller never learns of it.
    CompletableFuture<Void> late = CompletableFuture.runAsync(() -> {
      try { SplitVpnService.request(phone.activity(), "up", id, plan); }
      catch (Exception error) { throw new IllegalStateException(error); }
    });
    while (!late.isDone()) phone.pump();
    late.get();
    // The controller never set activeId, so its snapshot is down although the status file names
    // the profile.
    assertEquals("down", snapshot().getString("phase"));
    assertEquals(id, SplitVpnService.status(phone.activity()).getString("id"));
    // The refused second start tears that session down, so the next connect comes up.
    assertEquals("智能分流未启动，请检查 VPN 权限、节点配置及物理网络。",
        error("connect", new JSONObject().put("id", id).put("routing", "smart")));
    connect(id, "smart");
    assertEquals(id, await("phase", "up").getString("activeId"));
  }

  @Test
  public void refusesAConfigWithoutTheDefaultRoute() throws Exception {
    String id = redeem(CARD.replace("0.0.0.0/0", "10.0.0.0/8"));
    phone.act("given");
    assertEquals("此配置适用于全局模式。智能分流需要默认 IPv4 路由。",
        error("connect", new JSONObject().put("id", id).put("routing", "smart")));
  }
}
