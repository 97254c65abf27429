/*
 * Shows one diagnostic web page from a fixed set below a back button. The page is chosen by the
 * "site" and "english" intent extras, and an unknown or missing key finishes the activity at once.
 * The WebViewClient blocks loads that are not HTTPS and main-frame navigation off the starting
 * host or default port. It also shows a toast when the main page fails to load. onDestroy detaches
 * and destroys the WebView.
 */
package app.cyneno.vpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

/** Shows a public diagnostic page in a WebView. */
public final class DiagnosticActivity extends Activity {
  /**
   * Stays null when onCreate finishes early, which onDestroy checks.
   */
  private WebView viewer;

  /** Maps a checker key to its page, or null for an unknown key. */
  static Uri site(String key, boolean english) {
    // A null key would make the switch throw, so onCreate checks it first; english changes only
    // the network page.
    return switch (key) {
      case "environment" -> Uri.parse("https://fuck-claude.vercel.app/");
      case "network" -> Uri.parse(english
        ? "https://check.1ms.dog/" : "https://check.1ms.dog/zh-cn/");
      case "net-coffee" -> Uri.parse("https://ip.net.coffee/");
      case "net-coffee-rtc" -> Uri.parse("https://ip.net.coffee/webrtc/");
      case "net-coffee-dns" -> Uri.parse("https://ip.net.coffee/dns/");
      default -> null;
    };
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    boolean debuggable = (getApplicationInfo().flags &
      ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    // Remote debugging of web contents is enabled only in debuggable builds.
    WebView.setWebContentsDebuggingEnabled(debuggable);
    String key = getIntent().getStringExtra("site");
    Uri page = key == null ? null : site(key,
      getIntent().getBooleanExtra("english", false));
    if (page == null) {
      finish();
      return;
    }
    // Read again with the same default, so the labels match the language used to pick the page.
    boolean english = getIntent().getBooleanExtra("english", false);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    Button back = new Button(this);
    back.setText(english ? "‹  Back to little pig VPN" : "‹  返回小猪 VPN");
    back.setOnClickListener(view -> finish());
    root.addView(back);

    viewer = new WebView(this);
    viewer.getSettings().setJavaScriptEnabled(true);
    viewer.getSettings().setDomStorageEnabled(true);
    // File and content access are turned off, so only network pages can be shown.
    viewer.getSettings().setAllowFileAccess(false);
    viewer.getSettings().setAllowContentAccess(false);
    viewer.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // For example, with a starting page on host A, an http link is blocked, and a main-frame
        // link to host A on port 8443 is blocked because its port is not -1. A non-main-frame
        // HTTPS load on another host returns false and proceeds.
        Uri target = request.getUrl();
        // Blocks non-HTTPS loads and main-frame navigation away from the
        // original host or onto an explicit port.
        return !"https".equals(target.getScheme())
          || (request.isForMainFrame()
          && (!page.getHost().equals(target.getHost())
          || target.getPort() != -1));
      }

      @Override
      public void onReceivedError(
        WebView view,
        WebResourceRequest request,
        WebResourceError error
      ) {
        // Sub-resource failures stay silent; only a failed main page shows the toast.
        if (request.isForMainFrame()) {
          Toast.makeText(DiagnosticActivity.this,
            english ? "Could not load the test. Go back and open it in your browser."
              : "诊断网站加载失败，可返回后用系统浏览器重试。",
            Toast.LENGTH_LONG).show();
        }
      }
    });
    // Zero height with weight 1 gives the WebView all the space below the button.
    root.addView(viewer, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    // On API 30+ the root is padded by system-bar and cutout insets, and the insets are returned
    // unconsumed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((v, i) -> {
      Insets m = i.getInsets(
        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      v.setPadding(m.left, m.top, m.right, m.bottom);
      return i;
    });
    viewer.loadUrl(page.toString());
  }

  @Override
  protected void onDestroy() {
    // The WebView is removed from its parent before destroy; viewer is null when onCreate ended
    // early.
    if (viewer != null) {
      ((LinearLayout) viewer.getParent()).removeView(viewer);
      viewer.destroy();
    }
    super.onDestroy();
  }
}
