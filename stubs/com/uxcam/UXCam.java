// Stand-in for UXCam (not served by the registry): records no session; it logs the calls, without
// the user's identity or property values.
package com.uxcam;

import android.util.Log;

public class UXCam {

    private static final String TAG = "UXCam";

    private UXCam() {
    }

    public static void startWithKey(String appKey) {
        Log.i(TAG, "session recording not started (stand-in)");
    }

    public static void setUserIdentity(String userIdentity) {
        Log.i(TAG, "user identity set");
    }

    public static void setUserProperty(String key, String value) {
        Log.i(TAG, "user property " + key + " set");
    }
}
