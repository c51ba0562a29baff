/*
 * Stand-in for the system WebView's class loader: Robolectric's ShadowWebView with
 * getWebViewClassLoader answering the loader of the glue stand-in SupportLibReflectionUtil, so
 * androidx.webkit finds a provider that supports web message listeners.
 */
package webview;

import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
