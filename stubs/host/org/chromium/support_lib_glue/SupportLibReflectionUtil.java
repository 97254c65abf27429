// Stand-in for the Android System WebView's side of androidx.webkit's bridge (the WebView APK
// answers androidx.webkit through a class of this name). It supports web message listeners
// only: it keeps each listener that the app registers, delivers the page's messages to it, and
// hands each reply to the host.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {
  private static final Map<WebView, Map<String, InvocationHandler>> listeners =
      new WeakHashMap<>();

  private SupportLibReflectionUtil() {}

  public static InvocationHandler createWebViewProviderFactory() {
    return (proxy, method, arguments) -> switch (method.getName()) {
      case "getSupportedFeatures" -> new String[] {"WEB_MESSAGE_LISTENER"};
      case "createWebView" -> provider((WebView) arguments[0]);
      default -> null;
    };
  }

  private static InvocationHandler provider(WebView view) {
    return (proxy, method, arguments) -> {
      synchronized (listeners) {
        Map<String, InvocationHandler> named =
            listeners.computeIfAbsent(view, key -> new HashMap<>());
        if ("addWebMessageListener".equals(method.getName())) {
          named.put((String) arguments[0], (InvocationHandler) arguments[2]);
        } else if ("removeWebMessageListener".equals(method.getName())) {
          named.remove((String) arguments[0]);
        }
      }
      return null;
    };
  }

  /** Posts data as the page would, from origin; false when no listener has that name. */
  public static boolean postMessage(WebView view, String name, String data, Uri origin,
      boolean mainFrame, Consumer<String> replies) {
    InvocationHandler listener;
    synchronized (listeners) {
      listener = listeners.getOrDefault(view, Map.of()).get(name);
    }
    if (listener == null) return false;
    InvocationHandler message = (proxy, method, arguments) -> switch (method.getName()) {
      case "getData" -> data;
      case "getPorts" -> new InvocationHandler[0];
      default -> null;
    };
    Object[] peer = {null};
    InvocationHandler reply = (proxy, method, arguments) -> {
      switch (method.getName()) {
        case "getOrCreatePeer" -> {
          if (peer[0] == null) peer[0] = ((Callable<?>) arguments[0]).call();
          return peer[0];
        }
        case "postMessage" -> replies.accept((String) arguments[0]);
        default -> { }
      }
      return null;
    };
    BoundaryInterfaceReflectionUtil.castToSuppLibClass(
        WebMessageListenerBoundaryInterface.class, listener)
        .onPostMessage(view, message, origin, mainFrame, reply);
    return true;
  }
}
