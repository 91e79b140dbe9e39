// Stand-in for Firebase Performance Monitoring (not served by the registry): collects nothing and
// logs the collection switch it is given.
package com.google.firebase.perf;

import android.util.Log;

public class FirebasePerformance {

    private static FirebasePerformance instance;

    private FirebasePerformance() {
    }

    public static synchronized FirebasePerformance getInstance() {
        if (instance == null) {
            instance = new FirebasePerformance();
        }
        return instance;
    }

    public void setPerformanceCollectionEnabled(boolean enable) {
        Log.i("FirebasePerformance", "performance collection " + (enable ? "enabled" : "disabled"));
    }
}
