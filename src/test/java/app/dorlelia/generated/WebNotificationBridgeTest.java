/*
 * Tests of the notification bridge that the page reaches through a web message listener. post
 * hands a JSON string to SupportLibReflectionUtil.postFromPage as if a page of the given origin
 * and frame had sent it, and gathers the bridge's replies in a fresh list. A list can still fill
 * after post returns: a permission request is answered only when onRequestPermissionsResult
 * arrives. show sends a notification with message id 3, and grant gives POST_NOTIFICATIONS to the
 * application. The expected replies are compared as exact strings.
 */
package app.dorlelia.generated;

import static app.dorlelia.generated.Launch.launch;
import static app.dorlelia.generated.Launch.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WebNotificationBridgeTest {
    private static final String ORIGIN = "https://example.com";
    private static final String[] PERMISSION = {Manifest.permission.POST_NOTIFICATIONS};

    @Test
    public void permissionRequestAnswersWithNewStatus() throws Exception {
        Activity activity = launch().get();
        // Before any grant or refusal, the status is prompt, and the reply echoes the string id.
        assertEquals(List.of("{\"id\":\"1\",\"result\":{\"permission\":\"prompt\"}}"),
                post(activity, ORIGIN, true, "{\"id\":\"1\",\"type\":\"status\"}"));
        // Nothing is answered at once; the reply is added to this same list once the permission
        // result comes in.
        List<String> replies = post(activity, ORIGIN, true, "{\"id\":\"2\",\"type\":\"requestPermission\"}");
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSION, asked.requestedPermissions);
        assertTrue(replies.isEmpty());
        // The permission is granted on the application before the result is delivered, and the
        // delayed reply then reads granted.
        grant(activity);
        activity.onRequestPermissionsResult(asked.requestCode, PERMISSION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("{\"id\":\"2\",\"result\":{\"permission\":\"granted\"}}"), replies);
    }

    @Test
    public void showPostsNotificationWhileStopped() throws Exception {
        // The activity is paused and stopped first; showRefusalsAndDuplicateWindow shows that a
        // show in the foreground is refused.
        Activity activity = launch().pause().stop().get();
        grant(activity);
        assertEquals(List.of("{\"id\":\"3\",\"result\":{\"permission\":\"granted\",\"shown\":true}}"),
                show(activity, "shown"));
        // The notification is looked up under the notification id as tag, with id 0.
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification("shown", 0);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", posted.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent targets NotificationActivity.
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void droppedAndUnknownMessages() throws Exception {
        Activity activity = launch().get();
        String status = "{\"id\":\"4\",\"type\":\"status\"}";
        // A foreign origin gets no reply, whether the listener's origin rules or the bridge drop
        // the message.
        assertTrue(post(activity, "https://other.example", true, status).isEmpty());
        assertTrue(post(activity, ORIGIN, false, status).isEmpty());
        // Padding with 12,000 trailing spaces makes the message too long, and it is dropped
        // without a reply. Cut-off JSON and a numeric id are dropped the same way.
        assertTrue(post(activity, ORIGIN, true, status + " ".repeat(12_000)).isEmpty());
        assertTrue(post(activity, ORIGIN, true, "{\"id\":").isEmpty());
        assertTrue(post(activity, ORIGIN, true, "{\"id\":4,\"type\":\"status\"}").isEmpty());
        // Well-formed JSON with an unknown type gets an error reply instead of being dropped.
        assertEquals(List.of("{\"id\":\"5\",\"error\":\"unknown-command\"}"),
                post(activity, ORIGIN, true, "{\"id\":\"5\",\"type\":\"close\"}"));
    }

    @Test
    public void invalidNotifications() throws Exception {
        Activity activity = launch().get();
        // No notification object, a blank title with an empty body, and a numeric body all give
        // invalid-notification.
        for (String notification : new String[]{"", ",\"notification\":{\"id\":\"n\",\"title\":\" \",\"body\":\"\"}",
                ",\"notification\":{\"id\":\"n\",\"title\":\"Title\",\"body\":1}"}) {
            assertEquals(List.of("{\"id\":\"6\",\"error\":\"invalid-notification\"}"),
                    post(activity, ORIGIN, true, "{\"id\":\"6\",\"type\":\"show\"" + notification + "}"));
        }
    }

    @Test
    public void showRefusalsAndDuplicateWindow() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity activity = controller.get();
        // The permission is still prompt, but the reason given is foreground, so the foreground
        // check comes before the permission check.
        assertEquals(List.of("{\"id\":\"3\",\"result\":{\"permission\":\"prompt\",\"shown\":false,\"reason\":\"foreground\"}}"),
                show(activity, "refused"));
        controller.pause().stop();
        assertEquals(List.of("{\"id\":\"3\",\"result\":{\"permission\":\"prompt\",\"shown\":false,\"reason\":\"permission\"}}"),
                show(activity, "refused"));
        grant(activity);
        String shown = "{\"id\":\"3\",\"result\":{\"permission\":\"granted\",\"shown\":true}}";
        assertEquals(List.of(shown), show(activity, "refused"));
        // 299,999 ms after the last show of the same notification id, the show is a duplicate. One
        // more millisecond, reaching 300,000 ms, allows it again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(299_999));
        assertEquals(List.of("{\"id\":\"3\",\"result\":{\"permission\":\"granted\",\"shown\":false,\"reason\":\"duplicate\"}}"),
                show(activity, "refused"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertEquals(List.of(shown), show(activity, "refused"));
    }

    @Test
    public void permissionRequestRefusalsAndDenial() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity activity = controller.get();
        String request = "{\"id\":\"7\",\"type\":\"requestPermission\"}";
        List<String> pending = post(activity, ORIGIN, true, request);
        // A second request while one is pending is refused.
        assertEquals(List.of("{\"id\":\"7\",\"error\":\"permission-request-in-progress\"}"),
                post(activity, ORIGIN, true, request));
        controller.pause();
        // The first request is still pending, yet the error is foreground-required, so the
        // foreground check comes before the in-progress check.
        assertEquals(List.of("{\"id\":\"7\",\"error\":\"foreground-required\"}"), post(activity, ORIGIN, true, request));
        // A denial sent with the bridge's request code answers the held request with denied.
        activity.onRequestPermissionsResult(WebNotificationBridge.PERMISSION_REQUEST_CODE, PERMISSION,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("{\"id\":\"7\",\"result\":{\"permission\":\"denied\"}}"), pending);
    }

    private static List<String> post(Activity activity, String origin, boolean mainFrame, String body) {
        List<String> replies = new ArrayList<>();
        SupportLibReflectionUtil.postFromPage(webView(activity), origin, mainFrame, body, replies);
        return replies;
    }

    private static List<String> show(Activity activity, String id) {
        // Each show uses message id 3; only the notification id changes.
        return post(activity, ORIGIN, true, "{\"id\":\"3\",\"type\":\"show\",\"notification\":{\"id\":\"" + id
                + "\",\"title\":\"Title\",\"body\":\"Body\"}}");
    }

    private static void grant(Activity activity) {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
    }
}
