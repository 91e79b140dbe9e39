// Stand-in for the Truecaller SDK (not served by the registry): never usable, as on a device
// without the Truecaller app. A profile request is answered with a failure, so callers fall back
// to their own verification.
package com.truecaller.android.sdk;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

public class TrueSDK {

    private static final String TAG = "TrueSDK";
    // The SDK's error type for "Truecaller app not installed".
    private static final int ERROR_TYPE_TC_NOT_INSTALLED = 11;

    private static TrueSDK instance;

    private final TrueSdkScope scope;

    private TrueSDK(TrueSdkScope scope) {
        this.scope = scope;
    }

    public static synchronized void init(TrueSdkScope scope) {
        instance = new TrueSDK(scope);
    }

    public static synchronized TrueSDK getInstance() {
        return instance;
    }

    public boolean isUsable() {
        return false;
    }

    public void setLocale(Locale locale) {
    }

    public void getUserProfile(FragmentActivity activity) {
        Log.i(TAG, "Truecaller is not available; reporting failure");
        scope.callback.onFailureProfileShared(new TrueError(ERROR_TYPE_TC_NOT_INSTALLED));
    }

    public boolean onActivityResultObtained(FragmentActivity activity, int resultCode, Intent data) {
        scope.callback.onFailureProfileShared(new TrueError(ERROR_TYPE_TC_NOT_INSTALLED));
        return true;
    }
}
