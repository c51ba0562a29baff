/*
 * Adds web notifications to MainActivity by creating a WebNotificationBridge in the
 * configureNotifications hook. It tracks two lifecycle flags the bridge reads: visible from
 * onStart to onStop, and resumed from onResume to onPause. The bridge skips notifications while
 * the page is visible and asks for permission only while resumed. Permission results are forwarded
 * to the bridge by request code.
 */
package app.dorlelia.generated;

import android.net.Uri;
import android.webkit.WebView;

public final class NotificationActivity extends MainActivity {
    private WebNotificationBridge notifications;
    private boolean visible;
    private boolean resumed;

    @Override
    protected void configureNotifications(WebView target, Uri origin) {
        notifications = new WebNotificationBridge(this);
        notifications.attach(target, origin);
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        visible = false;
        super.onStop();
    }

    boolean isVisibleToUser() {
        return visible;
    }

    boolean canRequestNotificationPermission() {
        return resumed;
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        if (notifications != null && request == WebNotificationBridge.PERMISSION_REQUEST_CODE) {
            notifications.completePermissionRequest(results);
        }
    }
}
