/*
 * Base for the Robolectric tests. Each test gets a fresh Phone whose printed lines collect in
 * printed. The helpers send bridge calls with increasing ids, split replies into result or error,
 * and poll snapshots until a condition holds.
 */
package app.cyneno.vpn;

import app.cyneno.vpn.host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;

/** Drives the app through the phone host (stubs/host) as the page and the user do. */
abstract class AppCase {
  /**
   * A complete wg-quick profile with one peer and a default IPv4 route. SmartTest edits that route
   * to check a refusal.
   */
  static final String CARD = "[Interface]\nPrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\n"
      + "Address = 10.66.66.3/32\n\n[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\n"
      + "Endpoint = 203.0.113.10:51820\nAllowedIPs = 0.0.0.0/0\n";
  /**
   * Every line the phone prints: page loads, browser openings and bridge replies posted outside
   * reply.
   */
  final List<String> printed = new ArrayList<>();
  Phone phone;
  private int id;

  @Before
  public void startPhone() throws Exception {
    phone = new Phone(printed::add);
  }

  /**
   * Waits up to 30 000 ms. A null means no reply came in that time.
   */
  JSONObject reply(String method, JSONObject payload) throws Exception {
    JSONObject reply = phone.call(++id, method, payload, 30_000);
    if (reply == null) throw new AssertionError("no reply to " + method);
    return reply;
  }

  JSONObject reply(String method) throws Exception {
    return reply(method, new JSONObject());
  }

  Object result(String method, JSONObject payload) throws Exception {
    JSONObject reply = reply(method, payload);
    if (reply.has("error")) throw new AssertionError(method + ": " + reply.getString("error"));
    return reply.get("result");
  }

  /**
   * Null when the reply carries no error.
   */
  String error(String method, JSONObject payload) throws Exception {
    return reply(method, payload).optString("error", null);
  }

  JSONObject snapshot() throws Exception {
    return (JSONObject) result("snapshot", new JSONObject());
  }

  String redeem(String card) throws Exception {
    return ((JSONObject) result("redeem", new JSONObject().put("code", card))).getString("id");
  }

  /** Connects profile id with consent already given; returns the snapshot once it is up. */
  JSONObject connect(String id, String routing) throws Exception {
    // Answers the VPN consent prompt ahead of the connect call.
    phone.act("given");
    result("connect", new JSONObject().put("id", id).put("routing", routing));
    return snapshot();
  }

  /** Waits until the snapshot's key reaches value (the smart service writes every 2 s). */
  JSONObject await(String key, Object value) throws Exception {
    // Compares as strings, so a long 2600 in the state matches an int 2600.
    return await(state -> String.valueOf(value).equals(state.optString(key)));
  }

  /** Waits until the snapshot is reached. */
  JSONObject await(Predicate<JSONObject> reached) throws Exception {
    JSONObject state = snapshot();
    // At most 40 pauses of 250 ms, about 10 s. The last state is returned even if it was never
    // reached, so the caller's assert reports the failure.
    for (int tries = 0; tries < 40 && !reached.test(state); tries++) {
      pumpFor(250);
      state = snapshot();
    }
    return state;
  }

  /** Runs the phone for millis. */
  void pumpFor(long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) phone.pump();
  }

  static File file(String name, String text) throws Exception {
    // A fresh temp directory each call, so the file keeps exactly the given name.
    File file = new File(Files.createTempDirectory("pick").toFile(), name);
    Files.writeString(file.toPath(), text);
    return file;
  }
}
