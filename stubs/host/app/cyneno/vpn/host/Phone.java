// Host (stand-in for the phone around the app, on Robolectric): it creates MainActivity, plays
// the page's side of the bridge, answers the system dialogs (VPN consent, file picker) as the
// user says, starts the services and activities that the app starts, switches the physical
// network, installs packages and has apps send bytes into the tunnel. The start (Start) and the
// tests drive the app through it. It also starts the node and STUN stand-ins (Node) and points
// the app's gateway and STUN settings at them.
package app.cyneno.vpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.cyneno.vpn.DiagnosticActivity;
import app.cyneno.vpn.MainActivity;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

public final class Phone {
  static final String ORIGIN = "https://appassets.androidplatform.net";
  /** This machine's addresses for the node gateway and the STUN host (see README). */
  static final String GATEWAY_HOST = "127.0.0.1";
  static final String STUN_HOST = "2001:db8::1";
  private static final Intent CONSENT = new Intent("android.net.vpn.CONFIRM_VPN");

  private final Consumer<String> out;
  private final Application application;
  private final ActivityController<MainActivity> main;
  private final WebView page;
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final Map<Integer, JSONObject> replies = new HashMap<>();
  private Intent consent;
  private Intent picker;
  private int startId;
  private int nextUid = 10_100;
  private long pumped = System.nanoTime();

  public Phone(Consumer<String> out) throws Exception {
    this.out = out;
    System.setProperty("cyneno.gateway", GATEWAY_HOST);
    System.setProperty("cyneno.stun", STUN_HOST);
    Node.start(GATEWAY_HOST, STUN_HOST);
    application = RuntimeEnvironment.getApplication();
    Networks.reset();
    Networks.switchTo("wifi");
    ShadowVpnService.setPrepareResult(CONSENT);
    Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
    main = Robolectric.buildActivity(MainActivity.class).setup();
    page = webView(main.get().getWindow().getDecorView());
    String url = shadowOf(page).getLastLoadedUrl();
    out.accept("page " + url + " " + status(serve(page, url, true)));
    pump();
  }

  public MainActivity activity() {
    return main.get();
  }

  private static WebView webView(View view) {
    if (view instanceof WebView found) return found;
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) {
        WebView found = webView(group.getChildAt(index));
        if (found != null) return found;
      }
    }
    return null;
  }

  /** What a WebView's own WebViewClient answers for a request of the page. */
  public static WebResourceResponse serve(WebView view, String url, boolean mainFrame) {
    Uri uri = Uri.parse(url);
    return shadowOf(view).getWebViewClient().shouldInterceptRequest(view,
        new WebResourceRequest() {
          @Override public Uri getUrl() {
            return uri;
          }

          @Override public boolean isForMainFrame() {
            return mainFrame;
          }

          @Override public boolean isRedirect() {
            return false;
          }

          @Override public boolean hasGesture() {
            return false;
          }

          @Override public String getMethod() {
            return "GET";
          }

          @Override public Map<String, String> getRequestHeaders() {
            return Map.of();
          }
        });
  }

  /** WebView serves a response without a status of its own as 200 OK, or 404 without data. */
  public static int status(WebResourceResponse response) {
    if (response == null) return 0;
    if (response.getStatusCode() != 0) return response.getStatusCode();
    return response.getData() == null ? 404 : 200;
  }

  public WebResourceResponse serve(String url) {
    return serve(page, url, false);
  }

  /** The page posts one message, as the local origin's main frame does. */
  public void post(String message) {
    boolean delivered = SupportLibReflectionUtil.postMessage(page, "cynenoAndroid", message,
        Uri.parse(ORIGIN), true, reply -> {
          out.accept(reply);
          try {
            JSONObject value = new JSONObject(reply);
            if (!value.has("progress")) replies.put(value.getInt("id"), value);
          } catch (Exception ignored) {
          }
        });
    if (!delivered) out.accept("no listener named cynenoAndroid");
  }

  /** Posts a request and runs the phone until its reply comes (or timeoutMillis pass). */
  public JSONObject call(int id, String method, JSONObject payload, long timeoutMillis)
      throws Exception {
    replies.remove(id);
    post(new JSONObject().put("id", id).put("method", method).put("payload", payload).toString());
    long deadline = System.currentTimeMillis() + timeoutMillis;
    while (!replies.containsKey(id) && System.currentTimeMillis() < deadline) {
      pump();
      Thread.sleep(5);
    }
    return replies.remove(id);
  }

  /**
   * Runs the main looper and plays what the system does for the app. Robolectric's clock (the
   * app's SystemClock) is moved on by the real time since the last pump.
   */
  public void pump() throws Exception {
    long now = System.nanoTime();
    ShadowSystemClock.advanceBy(Duration.ofNanos(now - pumped));
    pumped = now;
    shadowOf(Looper.getMainLooper()).idle();
    for (Iterator<ServiceController<? extends Service>> each = services.values().iterator();
        each.hasNext(); ) {
      ServiceController<? extends Service> service = each.next();
      // A service that stopped itself goes once it holds no VPN (the system keeps a VPN's
      // service bound); it stays when it establishes again.
      if (shadowOf(service.get()).isStoppedBySelf() && !Tunnels.holds(service.get())) {
        service.destroy();
        each.remove();
      }
    }
    for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
      startService(intent);
    }
    for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
      startActivity(intent);
    }
    Tunnels.check();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @SuppressWarnings("unchecked")
  private void startService(Intent intent) throws Exception {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> service = services.get(name);
    if (service == null) {
      service = Robolectric.buildService(
          (Class<? extends Service>) Class.forName(name), intent).create();
      services.put(name, service);
    }
    service.withIntent(intent).startCommand(0, ++startId);
  }

  private void startActivity(Intent intent) {
    if (intent.filterEquals(CONSENT)) {
      consent = intent;
      out.accept("system: VPN consent asked (allow | refuse)");
    } else if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
      picker = intent;
      out.accept("system: file picker open (pick FILE | cancel)");
    } else if (intent.getComponent() != null && intent.getComponent().getClassName()
        .equals(DiagnosticActivity.class.getName())) {
      Activity diagnostic = Robolectric.buildActivity(DiagnosticActivity.class, intent).setup().get();
      WebView view = webView(diagnostic.getWindow().getDecorView());
      out.accept("diagnostic " + (view == null ? "closed" : shadowOf(view).getLastLoadedUrl()));
    } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      out.accept("browser " + intent.getData());
    } else {
      out.accept("activity " + intent);
    }
  }

  /**
   * What the user does on the phone: allow | refuse (the VPN consent dialog), given (consent
   * granted earlier), pick FILE | cancel (the file picker), install PACKAGE, network wifi |
   * cellular | none, send BYTES (apps send into the tunnel).
   */
  public void act(String line) throws Exception {
    String[] words = line.trim().split("\\s+", 2);
    String argument = words.length > 1 ? words[1] : "";
    switch (words[0]) {
      case "allow", "refuse" -> {
        if (consent == null) {
          out.accept("system: no VPN consent asked");
          return;
        }
        if ("allow".equals(words[0])) ShadowVpnService.setPrepareResult(null);
        shadowOf(main.get()).receiveResult(consent,
            "allow".equals(words[0]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        consent = null;
      }
      case "given" -> ShadowVpnService.setPrepareResult(null);
      case "pick", "cancel" -> {
        if (picker == null) {
          out.accept("system: no file picker open");
          return;
        }
        File file = new File(argument);
        boolean picked = "pick".equals(words[0]) && file.isFile();
        if ("pick".equals(words[0]) && !picked) out.accept("system: no such file " + argument);
        shadowOf(main.get()).receiveResult(picker,
            picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
            picked ? new Intent().setData(PickedFiles.offer(file)) : null);
        picker = null;
      }
      case "install" -> {
        PackageInfo info = new PackageInfo();
        info.packageName = argument;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = argument;
        info.applicationInfo.uid = nextUid++;
        shadowOf(application.getPackageManager()).installPackage(info);
        out.accept("system: installed " + argument + " (uid " + info.applicationInfo.uid + ")");
      }
      case "network" -> {
        Networks.switchTo(argument);
        out.accept("system: network " + argument);
      }
      case "send" -> {
        int sent = Tunnels.send(Integer.parseInt(argument));
        out.accept(sent < 0 ? "system: no tunnel" : "system: apps sent " + sent + " bytes");
      }
      default -> out.accept("system: unknown action " + words[0]);
    }
    pump();
  }
}
