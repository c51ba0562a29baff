/*
 * The start. Robolectric is the Android host here: this asks the package manager for the app's
 * launch intent, brings that activity up through create, start, resume and window focus, and
 * prints what shows. Kept out of the default test run; start it with mvn -q test -Dtest=Launch.
 */
package app.dorlelia.generated;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Builds the launcher activity from the app's own launch intent, as the host does. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).create().start().resume().visible().windowFocusChanged(true);
    }

    /** The full-window WebView, or null when onCreate bailed out before making one. */
    static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildCount() == 0 ? null : (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        WebView webView = webView(activity);
        ViewGroup root = webView == null ? null : (ViewGroup) webView.getParent();
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("title: " + activity.getTitle());
        System.out.println("loaded: " + (root == null ? "nothing" : shadowOf(webView).getLastLoadedUrl()));
        System.out.println("background: " + (root == null ? "none"
                : String.format("#%06X", ((ColorDrawable) root.getBackground()).getColor() & 0xFFFFFF)));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("finishing: " + activity.isFinishing());
    }
}
