/*
 * Lets the page in the WebView query notification permission, request it and post system
 * notifications over a message channel limited to the start URL's HTTPS origin. Each incoming
 * string is parsed as JSON with an id and a type and dispatched to a handler. The answer goes back
 * through a Reply that echoes the id with a result or an error code. Permission state combines the
 * runtime permission, a stored flag set once a request completed, and whether notifications or the
 * channel are off. Posted ids are remembered process-wide for five minutes so repeats are
 * suppressed.
 */
package app.dorlelia.generated;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class WebNotificationBridge {
    private static final int MAX_MESSAGE_LENGTH = 12_000;
    private static final int MAX_RECENT_NOTIFICATIONS = 128;
    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    private static final long DUPLICATE_WINDOW_MS = 5L * 60L * 1000L;
    private static final String CHANNEL = "app_tool_messages";
    /**
     * Preference key set once a permission request returns results. It makes a still-missing
     * permission report "denied" instead of "prompt".
     */
    private static final String PERMISSION_REQUESTED = "permissionRequested";
    /**
     * NotificationActivity reads this too, to route permission results here.
     */
    static final int PERMISSION_REQUEST_CODE = 2;
    /**
     * Static, so it is shared by every bridge in the process and survives activity recreation.
     * Insertion order keeps the first key the oldest. It is read and written only in publish.
     */
    private static final Map<String, Long> recentNotifications = new LinkedHashMap<>();

    private final NotificationActivity activity;
    private final NotificationManager manager;
    private final SharedPreferences preferences;
    /**
     * Reply waiting on the single outstanding system permission request, or null when none is
     * pending.
     */
    private Reply permissionReply;

    WebNotificationBridge(NotificationActivity activity) {
        this.activity = activity;
        manager = activity.getSystemService(NotificationManager.class);
        preferences = activity.getSharedPreferences("app_tool_notifications", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26. Older versions set priority and defaults on the
            // builder in publish instead.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "\u6d88\u606f\u901a\u77e5", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    void attach(WebView target, Uri origin) {
        // Without WEB_MESSAGE_LISTENER support no listener is added, so no commands ever reach the
        // bridge.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        // The allowed origin is the start URL's authority with HTTPS forced, so a start URL on
        // port 8443 admits only that port.
        WebViewCompat.addWebMessageListener(
                target, "AppToolNotifications",
                Collections.singleton(new Uri.Builder()
                        .scheme("https").encodedAuthority(origin.getEncodedAuthority()).build().toString()),
                (view, message, sourceOrigin, mainFrame, replyProxy) -> {
                    // Messages from subframes, from origins that fail sameOrigin, or with
                    // non-string data are dropped without a reply.
                    if (!mainFrame || !activity.sameOrigin(sourceOrigin)
                            || message.getType() != WebMessageCompat.TYPE_STRING) return;
                    receive(message.getData(), replyProxy);
                });
    }

    private void receive(String body, JavaScriptReplyProxy replyProxy) {
        // Drops silently, before any parsing, once the activity is finishing or destroyed, or when
        // the body is missing or longer than 12000 chars.
        if (activity.isFinishing() || activity.isDestroyed() || body == null
                || body.length() > MAX_MESSAGE_LENGTH) return;
        JSONObject message;
        try {
            message = new JSONObject(body);
        } catch (JSONException invalid) {
            return;
        }
        // Without a non-blank id of at most 128 chars no reply can be addressed, so the message is
        // ignored.
        String id = boundedString(message, "id", 128);
        if (id == null || id.trim().isEmpty()) return;
        Reply reply = new Reply(id, replyProxy);
        // A missing or unrecognized type gets the unknown-command error.
        switch (message.optString("type")) {
            case "status" -> reply.send(status());
            case "requestPermission" -> requestPermission(reply);
            case "show" -> show(message.optJSONObject("notification"), reply);
            default -> reply.error("unknown-command");
        }
    }

    /**
     * Only API 33 and above has a runtime POST_NOTIFICATIONS permission. Below that this is always
     * false.
     */
    private boolean requiresRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A missing runtime permission takes priority over app and channel settings. On API 33 with
     * the permission not granted, this gives "prompt" before any completed request and "denied"
     * after one.
     */
    private String permissionState() {
        if (requiresRuntimePermission()) {
            return preferences.getBoolean(PERMISSION_REQUESTED, false) ? "denied" : "prompt";
        }
        if (!manager.areNotificationsEnabled()) return "disabled";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
            // A deleted channel, or one set to no importance, counts as disabled even when app
            // notifications are on.
            if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return "disabled";
            }
        }
        return "granted";
    }

    private JSONObject status() {
        return new JSONObject(Collections.singletonMap("permission", permissionState()));
    }

    private void requestPermission(Reply reply) {
        // When no runtime prompt applies, the request resolves at once with the current status,
        // such as "granted" or "disabled".
        if (!requiresRuntimePermission()) {
            reply.send(status());
            return;
        }
        // The system prompt is requested only while the activity is resumed.
        if (!activity.canRequestNotificationPermission()) {
            reply.error("foreground-required");
            return;
        }
        // Only one prompt runs at a time. A second request fails rather than replacing the pending
        // reply.
        if (permissionReply != null) {
            reply.error("permission-request-in-progress");
            return;
        }
        permissionReply = reply;
        activity.requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
    }

    void completePermissionRequest(int[] results) {
        // An empty results array is not recorded as a completed request.
        if (results.length > 0) preferences.edit().putBoolean(PERMISSION_REQUESTED, true).apply();
        Reply reply = permissionReply;
        // Results with no pending reply only update the stored flag.
        if (reply == null) return;
        permissionReply = null;
        reply.send(status());
    }

    /**
     * Returns the field only when it is a JSON string within maximumLength chars. Numbers, nulls
     * and over-long strings give null.
     */
    private static String boundedString(JSONObject message, String name, int maximumLength) {
        return message.opt(name) instanceof String text && text.length() <= maximumLength ? text : null;
    }

    private void show(JSONObject notification, Reply reply) {
        if (notification == null) {
            reply.error("invalid-notification");
            return;
        }
        String id = boundedString(notification, "id", 160);
        String title = boundedString(notification, "title", 120);
        String body = boundedString(notification, "body", 1024);
        // The title must be non-blank, while the body only has to be a string within its limit.
        if (id == null || id.trim().isEmpty() || title == null || title.trim().isEmpty()
                || body == null) {
            reply.error("invalid-notification");
            return;
        }
        // Permission is read once and used for both the publish decision and the reply, so the two
        // agree.
        String permission = permissionState();
        String reason = publish(id, title, body, permission);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("permission", permission);
        // A null reason means the notification was posted. A refused one replies with, for
        // example, shown false and reason duplicate.
        result.put("shown", reason == null);
        if (reason != null) result.put("reason", reason);
        reply.send(new JSONObject(result));
    }

    private String publish(String id, String title, String body, String permission) {
        // Checks run in this order: visible activity, permission, recent duplicate. Only the first
        // failing reason is reported.
        if (activity.isVisibleToUser()) return "foreground";
        if (!"granted".equals(permission)) return "permission";

        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
        long now = SystemClock.elapsedRealtime();
        Long previous = recentNotifications.get(id);
        // An id posted at 1000 ms is refused until 301000 ms and allowed again after that.
        if (previous != null && now - previous < DUPLICATE_WINDOW_MS) return "duplicate";

        // Tapping the notification brings NotificationActivity forward, clearing activities above
        // it and reusing the top instance.
        Intent open = new Intent(activity, NotificationActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and an equal intent mean every notification shares one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                activity, 0, open, PendingIntent.FLAG_IMMUTABLE);
        // The ternary applies setDefaults and setPriority only to the pre-26 builder, in place of
        // channel importance.
        Notification.Builder notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(activity, CHANNEL)
                : new Notification.Builder(activity)
                .setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH);
        // Private visibility hides the content on a secure lock screen. Auto-cancel removes the
        // notification when it is tapped.
        notification
                .setSmallIcon(R.drawable.app_tool_notification_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        try {
            // The id is the tag with a fixed numeric id of 0, so a repeat after the window
            // replaces the earlier notification rather than adding another.
            manager.notify(id, 0, notification.build());
        } catch (SecurityException ignored) {
            // A SecurityException is reported as a permission failure and is not recorded as
            // recent.
            return "permission";
        }
        // Removing before putting moves the id to the end, so insertion order stays equal to age.
        recentNotifications.remove(id);
        recentNotifications.put(id, now);
        // Each call adds at most one entry, so one eviction is enough. The 129th distinct id
        // evicts the oldest.
        if (recentNotifications.size() > MAX_RECENT_NOTIFICATIONS) {
            recentNotifications.remove(recentNotifications.keySet().iterator().next());
        }
        return null;
    }

    /**
     * Ties every answer to the request id, which the page uses to match replies to its messages.
     */
    private static final class Reply {
        private final String id;
        private final JavaScriptReplyProxy proxy;

        Reply(String id, JavaScriptReplyProxy proxy) {
            this.id = id;
            this.proxy = proxy;
        }

        void send(JSONObject result) {
            send("result", result);
        }

        void error(String code) {
            send("error", code);
        }

        /**
         * Posts a JSON object holding id first and then the result or error key.
         */
        private void send(String key, Object value) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("id", id);
            message.put(key, value);
            proxy.postMessage(new JSONObject(message).toString());
        }
    }
}
