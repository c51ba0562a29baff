/*
 * Tests of the launched main activity, run under Robolectric through Launch.launch and
 * Launch.webView. Each test inspects the WebView that the activity set up. navigate calls the
 * WebView's own WebViewClient with a made-up request and returns whether the client kept the load
 * out of the WebView. choose opens the WebChromeClient's file chooser and returns the picker
 * intent the activity started, so a test can answer it with receiveResult. The history test
 * recreates the activity through its controller and then checks the new WebView, since the old one
 * is gone.
 */
package app.dorlelia.generated;

import static app.dorlelia.generated.Launch.launch;
import static app.dorlelia.generated.Launch.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final Uri PICKED = Uri.parse("content://docs/1");

    @Test
    public void startLoadsConfiguredUrlOnThemeColor() throws Exception {
        WebView view = webView(launch().get());
        assertEquals("https://example.com/", shadowOf(view).getLastLoadedUrl());
        // 0xFF1565C0 is an opaque ARGB colour; it is read from the WebView's parent, the root view
        // that holds it.
        assertEquals(0xFF1565C0, ((ColorDrawable) ((View) view.getParent()).getBackground()).getColor());
        ServiceWorkerWebSettings workers = ServiceWorkerController.getInstance().getServiceWorkerWebSettings();
        // In the ShadowWebViewFactory settings, file and content access start out true, so false
        // here shows that the app turned both off.
        assertFalse(workers.getAllowFileAccess());
        assertFalse(workers.getAllowContentAccess());
    }

    @Test
    public void startOriginStaysAndOtherLinksOpenInBrowser() throws Exception {
        Activity activity = launch().get();
        // false means the WebView keeps the load, and nothing is started outside the app.
        assertFalse(navigate(activity, "https://example.com/next", true, false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(navigate(activity, "https://other.example/", true, false));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://other.example/", opened.getDataString());
    }

    @Test
    public void linkRules() throws Exception {
        Activity activity = launch().get();
        ShadowActivity shadow = shadowOf(activity);
        // An upper-case host and an explicit default port 443 still match the configured origin,
        // so the page stays in the app.
        assertFalse(navigate(activity, "https://EXAMPLE.com:443/", true, false));
        // An intent: link in a subframe with no gesture is not overridden.
        assertFalse(navigate(activity, "intent://other.example/", false, false));
        assertNull(shadow.getNextStartedActivity());
        // A different port, plain http, userinfo in the authority and a non-web scheme each count
        // as outside; with a gesture, each goes to an external activity with the exact string as
        // its data.
        for (String outside : new String[]{"https://example.com:8443/", "http://example.com/",
                "https://user@example.com/", "tel:123"}) {
            assertTrue(navigate(activity, outside, true, true));
            assertEquals(outside, shadow.getNextStartedActivity().getDataString());
        }
        // mailto with no gesture and intent: even with a gesture are both overridden, yet the null
        // at the end shows that neither started an activity.
        assertTrue(navigate(activity, "mailto:a@example.com", true, false));
        assertTrue(navigate(activity, "intent://other.example/", true, true));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void filePickerReturnsPickedDocument() throws Exception {
        Activity activity = launch().get();
        List<Uri[]> answers = new ArrayList<>();
        Intent picker = choose(activity, answers);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        // receiveResult routes this result to onActivityResult under the request code that the
        // picker was started with.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PICKED));
        assertArrayEquals(new Uri[]{PICKED}, answers.get(0));
    }

    @Test
    public void filePickerCancelsForeignCancelledAndReplacedPicks() throws Exception {
        Activity activity = launch().get();
        List<Uri[]> answers = new ArrayList<>();
        Intent picker = choose(activity, answers);
        // A file: URI, even with RESULT_OK, is answered with null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/a")));
        shadowOf(activity).receiveResult(choose(activity, answers), Activity.RESULT_CANCELED, null);
        // Opening a second chooser while this one is pending answers this one with null. That
        // makes three null answers: the file pick, the cancel and this replaced chooser. The
        // chooser from the last call is still open.
        choose(activity, answers);
        choose(activity, answers);
        assertEquals(3, answers.size());
        answers.forEach(org.junit.Assert::assertNull);
    }

    @Test
    public void historySurvivesRecreationAndBackWalksIt() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        ShadowWebView page = shadowOf(webView(controller.get()));
        // Two entries are pushed before recreate; the recreated WebView then shows b as its last
        // load, so the history was carried over.
        page.pushEntryToHistory("https://example.com/a");
        page.pushEntryToHistory("https://example.com/b");
        controller.recreate();
        Activity activity = controller.get();
        WebView view = webView(activity);
        assertEquals("https://example.com/b", shadowOf(view).getLastLoadedUrl());
        // The first back goes to a. The second finds no earlier entry and finishes the activity.
        activity.onBackPressed();
        assertEquals("https://example.com/a", view.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static boolean navigate(Activity activity, String url, boolean mainFrame, boolean gesture) {
        WebView view = webView(activity);
        // The proxy answers only the three methods below and throws on any other, so the test
        // fails if the client reads more of the request.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getUrl" -> Uri.parse(url);
                    case "isForMainFrame" -> mainFrame;
                    case "hasGesture" -> gesture;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        WebViewClient client = shadowOf(view).getWebViewClient();
        return client.shouldOverrideUrlLoading(view, request);
    }

    /** Opens the page's file chooser as the WebView would and returns the picker it started. */
    private static Intent choose(Activity activity, List<Uri[]> answers) {
        WebView view = webView(activity);
        // Each answer is appended, including null, so tests count cancellations as well as picks.
        ValueCallback<Uri[]> callback = answers::add;
        // createIntent gives ACTION_GET_CONTENT, yet filePickerReturnsPickedDocument expects
        // ACTION_OPEN_DOCUMENT, so the activity does not start this intent unchanged.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
        // This takes the latest activity started for a result, which is the picker.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }
}
