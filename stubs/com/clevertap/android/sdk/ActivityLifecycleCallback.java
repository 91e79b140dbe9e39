// Stand-in for CleverTap's ActivityLifecycleCallback (not served by the registry): tracks no
// sessions; it logs the registration.
package com.clevertap.android.sdk;

import android.app.Application;
import android.util.Log;

public class ActivityLifecycleCallback {

    private ActivityLifecycleCallback() {
    }

    public static synchronized void register(Application application) {
        Log.i("CleverTap", "activity lifecycle tracking not started (stand-in)");
    }
}
