/*
 * Hosts a single full-window WebView that loads a start address read from a bundled JSON asset,
 * tints the system bars with the configured theme color and can hide them. onCreate reads the
 * config first and finishes the activity if any field is missing or unreadable, so later code can
 * rely on startUrl, themeColor and fullScreen being set. Main-frame navigation stays in the
 * WebView only while it matches the start URL's HTTPS host and port. Other web, mail and phone
 * links go to external apps. File inputs go through the system document picker, and the pending
 * WebView callback is held in one field until it is answered.
 */
package app.dorlelia.generated;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request code that onActivityResult matches to route the picker result back to the pending
     * file callback.
     */
    private static final int PICK_FILE = 1;
    private WebView webView;
    private Uri startUrl;
    private int themeColor;
    private boolean fullScreen;
    /**
     * Pending answer for the page's file input. At most one is held, and the code answers it once:
     * on the next chooser request, the picker result, a launch failure or onDestroy. A null value
     * means cancelled.
     */
    private ValueCallback<Uri[]> filePicker;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject config = readConfig();
            startUrl = Uri.parse(config.getString("url"));
            // A theme color that Color.parseColor cannot read raises IllegalArgumentException. A
            // missing key or a wrong type raises JSONException.
            themeColor = Color.parseColor(config.getString("themeColor"));
            fullScreen = config.getBoolean("fullScreen");
        } catch (IOException | JSONException | IllegalArgumentException ignored) {
            // Any config failure shows a toast and finishes before a view exists, so webView stays
            // null. onWindowFocusChanged, onSaveInstanceState, onBackPressed and onDestroy all
            // check for that.
            Toast.makeText(this, "\u5e94\u7528\u914d\u7f6e\u65e0\u6cd5\u8bfb\u53d6", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        // The theme color shows behind the WebView in the inset padding that configureWindow
        // applies on API 30 and above.
        root.setBackgroundColor(themeColor);
        configureWindow(root);
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        configureWebView();
        // Runs after the clients are set and before the first load, so any page listeners a
        // subclass registers are in place when the start page loads.
        configureNotifications(webView, startUrl);
        // restoreState returns null when the bundle holds no usable WebView state. In that case
        // the start URL loads as on a fresh launch.
        WebBackForwardList restoredState = savedInstanceState == null ? null : webView.restoreState(savedInstanceState);
        if (restoredState == null) {
            webView.loadUrl(startUrl.toString());
        }
    }

    /**
     * Empty hook. NotificationActivity overrides it to attach its notification bridge.
     */
    protected void configureNotifications(WebView target, Uri origin) {
    }

    /**
     * Reads the whole config.json asset in 2 KB chunks into memory and parses it as UTF-8 JSON.
     * Both streams close on return or on error.
     */
    private JSONObject readConfig() throws IOException, JSONException {
        try (InputStream input = getAssets().open("config.json");
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private void configureWindow(FrameLayout root) {
        Window window = getWindow();
        // From API 30 the content draws edge to edge, and the root pads itself by the bar, cutout
        // and keyboard insets so the WebView stays clear of them. Older versions color the bars
        // directly instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // Consuming the insets keeps them from being dispatched on to the child WebView.
                return WindowInsets.CONSUMED;
            });
            return;
        }
        window.setStatusBarColor(themeColor);
        // Below API 26 the navigation bar stays black. The light navigation-bar icon flag in
        // onWindowFocusChanged is likewise used only from API 26.
        window.setNavigationBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? themeColor : Color.BLACK);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bar styling and, in full-screen mode, the hidden bars are reapplied each time the window
        // regains focus. Nothing happens if onCreate bailed out.
        if (!hasFocus || webView == null) return;
        // Luminance runs from 0 for black to 1 for white. Above 0.179 the bars count as light and
        // get dark icons. For example, white gives 1.0 and gets dark icons, while pure blue gives
        // about 0.072 and keeps light icons.
        boolean lightContent = Color.luminance(themeColor) > 0.179;
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) return;
            // The mask covers both light flags, so a dark theme color clears them explicitly.
            controller.setSystemBarsAppearance(lightContent
                    ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    : 0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            if (fullScreen) {
                // Hidden bars reappear for a while on an edge swipe.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
            return;
        }
        // setSystemUiVisibility replaces all earlier flags, so one complete flag set is built
        // here.
        int flags = lightContent ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
        if (lightContent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        if (fullScreen) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on. File and content URL access, cross access from file
        // URLs and mixed HTTP content on HTTPS pages are all off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Service workers use a separate settings object, so file and content access is turned off
        // there too.
        ServiceWorkerWebSettings workers = ServiceWorkerController.getInstance().getServiceWorkerWebSettings();
        workers.setAllowFileAccess(false);
        workers.setAllowContentAccess(false);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are never intercepted and load normally.
                if (!request.isForMainFrame()) return false;
                Uri next = request.getUrl();
                // A link on the start host with no port and one with an explicit port 443 both
                // match, since httpsPort resolves each to 443.
                if (sameOrigin(next)) return false;
                String scheme = next.getScheme();
                // Other http and https pages open externally, and mailto and tel links do so only
                // after a user gesture. Any other scheme is dropped, because true is returned in
                // every case.
                if ("https".equalsIgnoreCase(scheme)
                        || "http".equalsIgnoreCase(scheme)
                        || (request.hasGesture() && ("mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)))) {
                    openExternal(next);
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A new chooser request first cancels a still-pending callback.
                if (filePicker != null) filePicker.onReceiveValue(null);
                filePicker = callback;
                try {
                    // Accept types come from the page through createIntent. The action is then
                    // replaced by ACTION_OPEN_DOCUMENT with the openable category.
                    Intent choose = params.createIntent()
                            .setAction(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(choose, PICK_FILE);
                } catch (ActivityNotFoundException ignored) {
                    // With no picker app the page gets a cancel at once and the field is cleared.
                    filePicker.onReceiveValue(null);
                    filePicker = null;
                }
                return true;
            }
        });
    }

    /**
     * Package-private and final so WebNotificationBridge can apply the same check to message
     * origins. It requires HTTPS, no user info, and a host (compared case-insensitively) and port
     * equal to startUrl's. A missing host in next never matches.
     */
    final boolean sameOrigin(Uri next) {
        return "https".equalsIgnoreCase(next.getScheme())
                && next.getUserInfo() == null
                && startUrl.getHost().equalsIgnoreCase(next.getHost())
                && httpsPort(startUrl) == httpsPort(next);
    }

    private int httpsPort(Uri uri) {
        // An absent port (-1) maps to 443, so an explicit 443 and no port compare equal. A port of
        // 8443 stays 8443 and matches only itself.
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }

    private void openExternal(Uri target) {
        Intent intent = new Intent(Intent.ACTION_VIEW, target)
                .addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // Shows a short toast when no installed app handles the link.
            Toast.makeText(this, "\u8bbe\u5907\u4e0a\u6ca1\u6709\u53ef\u4ee5\u6253\u5f00\u6b64\u94fe\u63a5\u7684\u5e94\u7528", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Skips other request codes and results that arrive after the callback was already
        // answered.
        if (request != PICK_FILE || filePicker == null) return;
        // parseResult yields null for a cancelled pick.
        Uri[] selected = WebChromeClient.FileChooserParams.parseResult(result, data);
        if (selected != null) {
            for (Uri uri : selected) {
                // One null or non-content URI rejects the whole selection, so the page gets a
                // cancel rather than a partial list.
                if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    selected = null;
                    break;
                }
            }
        }
        filePicker.onReceiveValue(selected);
        filePicker = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // WebView history goes into the same bundle that onCreate later passes to restoreState.
        if (webView != null) webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // An unanswered file chooser is cancelled before the WebView is torn down.
        if (filePicker != null) filePicker.onReceiveValue(null);
        if (webView != null) {
            ((FrameLayout) webView.getParent()).removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }
}
