// Stand-in for Crashlytics (not served by the registry): reports go to the log only. User details
// are noted as set, without their values.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier set");
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user email set");
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name set");
    }
}
