/*
 * Stand-in for the system WebView provider (the Chromium renderer) behind android.webkit: a shadow
 * of the hidden WebViewFactory whose provider serves one ServiceWorkerController, whose settings
 * keep what is set on them, and the statics that read a file picker's result.
 */
package webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "android.webkit.WebViewFactory", isInAndroidSdk = false)
public class ShadowWebViewFactory {
    private static WebViewFactoryProvider provider;

    @Implementation
    protected static WebViewFactoryProvider getProvider() {
        if (provider == null) {
            ServiceWorkerController serviceWorkers = new Controller();
            WebViewFactoryProvider.Statics statics = proxy(WebViewFactoryProvider.Statics.class,
                    (proxy, method, args) -> {
                        if (!"parseFileChooserResult".equals(method.getName())) {
                            throw new UnsupportedOperationException(method.getName());
                        }
                        Intent data = (Intent) args[1];
                        return (int) args[0] != Activity.RESULT_OK || data == null || data.getData() == null
                                ? null : new Uri[]{data.getData()};
                    });
            // Any provider method other than these two throws, unlike the platform provider.
            provider = proxy(WebViewFactoryProvider.class, (proxy, method, args) -> switch (method.getName()) {
                case "getServiceWorkerController" -> serviceWorkers;
                case "getStatics" -> statics;
                default -> throw new UnsupportedOperationException(method.getName());
            });
        }
        return provider;
    }

    @Resetter
    public static void reset() {
        provider = null;
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static final class Controller extends ServiceWorkerController {
        private final Settings settings = new Settings();

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            // This throws, whereas the platform controller stores the client.
            throw new UnsupportedOperationException("setServiceWorkerClient");
        }
    }

    private static final class Settings extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean contentAccess = true;
        private boolean fileAccess = true;
        private boolean blockNetworkLoads;

        @Override
        public void setCacheMode(int mode) {
            cacheMode = mode;
        }

        @Override
        public int getCacheMode() {
            return cacheMode;
        }

        @Override
        public void setAllowContentAccess(boolean allow) {
            contentAccess = allow;
        }

        @Override
        public boolean getAllowContentAccess() {
            return contentAccess;
        }

        @Override
        public void setAllowFileAccess(boolean allow) {
            fileAccess = allow;
        }

        @Override
        public boolean getAllowFileAccess() {
            return fileAccess;
        }

        @Override
        public void setBlockNetworkLoads(boolean flag) {
            blockNetworkLoads = flag;
        }

        @Override
        public boolean getBlockNetworkLoads() {
            return blockNetworkLoads;
        }
    }
}
