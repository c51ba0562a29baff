/*
 * Stand-in for the support-library glue that the system WebView (the Chromium renderer) ships on a
 * device. androidx.webkit loads this class by name from WebView.getWebViewClassLoader(), which
 * ShadowGlueWebView answers, and calls createWebViewProviderFactory. The provider supports web
 * message listeners only: each WebView keeps the listeners added to it, and postFromPage plays the
 * page's side, delivering a message to the listeners whose origin rules admit the sender.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, List<Listener>> listeners = new WeakHashMap<>();

    private record Listener(String name, String[] originRules, InvocationHandler handler) {}

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> new String[]{Features.WEB_MESSAGE_LISTENER};
            case "createWebView" -> webViewProvider((WebView) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static InvocationHandler webViewProvider(WebView view) {
        return (proxy, method, args) -> {
            if (!"addWebMessageListener".equals(method.getName())) {
                throw new UnsupportedOperationException(method.getName());
            }
            listeners.computeIfAbsent(view, key -> new ArrayList<>()).add(new Listener(
                    (String) args[0], (String[]) args[1], (InvocationHandler) args[2]));
            return null;
        };
    }

    /**
     * Posts data from a page of the given origin, in the main frame or a subframe, to every
     * listener of view that admits the origin. Replies land in replies whenever they are sent.
     */
    public static void postFromPage(WebView view, String origin, boolean mainFrame, String data,
            List<String> replies) {
        Uri source = Uri.parse(origin);
        for (Listener listener : listeners.getOrDefault(view, List.of())) {
            if (!admits(listener.originRules(), source)) continue;
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                    WebMessageListenerBoundaryInterface.class, listener.handler())
                    .onPostMessage(view, message(data), source, mainFrame, replyProxy(replies));
        }
    }

    private static boolean admits(String[] rules, Uri origin) {
        for (String rule : rules) {
            Uri allowed = Uri.parse(rule);
            if ("*".equals(rule) || (allowed.getScheme().equalsIgnoreCase(origin.getScheme())
                    && allowed.getHost().equalsIgnoreCase(origin.getHost())
                    && port(allowed) == port(origin))) {
                return true;
            }
        }
        return false;
    }

    private static int port(Uri uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static InvocationHandler message(String data) {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static InvocationHandler replyProxy(List<String> replies) {
        Object[] peer = new Object[1];
        return (proxy, method, args) -> switch (method.getName()) {
            case "getOrCreatePeer" -> peer[0] != null ? peer[0] : (peer[0] = ((Callable<?>) args[0]).call());
            case "postMessage" -> {
                replies.add((String) args[0]);
                yield null;
            }
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }
}
