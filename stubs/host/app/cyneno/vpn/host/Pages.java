// Host part (stand-in for the Android System WebView's class loader): it holds the WebView
// side of androidx.webkit's bridge, org.chromium.support_lib_glue.SupportLibReflectionUtil.
package app.cyneno.vpn.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Pages extends ShadowWebView {
  @Implementation
  protected static ClassLoader getWebViewClassLoader() {
    return Pages.class.getClassLoader();
  }
}
