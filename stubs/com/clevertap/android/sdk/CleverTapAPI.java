// Stand-in for CleverTap (not served by the registry): sends nothing and logs each call (event and
// property names only, never values). It has no CleverTap id. The local parts are done for real:
// it creates the notification channel asked for, and tells CleverTap pushes ("wzrk_pn") apart.
package com.clevertap.android.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

/**
 * Keeps one shared instance, created on the first request, whose methods only write to the log,
 * while the static helpers read push extras and register the channel with the Android notification
 * service; the CleverTap SDK instead sets itself up from account settings in the app manifest.
 */
public class CleverTapAPI {

    public enum LogLevel {
        OFF
    }

    private static final String TAG = "CleverTap";

    private static CleverTapAPI defaultInstance;

    private CleverTapAPI() {
    }

    public static synchronized CleverTapAPI getDefaultInstance(Context context) {
        if (defaultInstance == null) {
            defaultInstance = new CleverTapAPI();
        }
        return defaultInstance;
    }

    public static NotificationInfo getNotificationInfo(Bundle extras) {
        return new NotificationInfo(extras != null && extras.containsKey("wzrk_pn"));
    }

    public static void setDebugLevel(LogLevel level) {
        Log.i(TAG, "debug level " + level);
    }

    public static void createNotificationChannel(Context context, String channelId, CharSequence channelName,
                                                 String channelDescription, int importance, boolean showBadge) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.setShowBadge(showBadge);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /** Null: no CleverTap account, so no attribution id. */
    public String getCleverTapAttributionIdentifier() {
        return null;
    }

    public void enableDeviceNetworkInfoReporting(boolean value) {
        Log.i(TAG, "device network info reporting " + (value ? "enabled" : "disabled"));
    }

    public void pushFcmRegistrationId(String fcmId, boolean register) {
        Log.i(TAG, "push token " + (fcmId != null ? "received" : "absent") + ", register=" + register);
    }

    public void pushNotificationViewedEvent(Bundle extras) {
        Log.i(TAG, "notification viewed");
    }

    public void onUserLogin(Map<String, Object> profile) {
        Log.i(TAG, "user login with " + profile.keySet());
    }

    public void pushProfile(Map<String, Object> profile) {
        Log.i(TAG, "profile update " + profile.keySet());
    }

    public void pushEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }

    public void pushEvent(String eventName, Map<String, Object> eventActions) {
        Log.i(TAG, "event " + eventName + " " + eventActions.keySet());
    }
}
