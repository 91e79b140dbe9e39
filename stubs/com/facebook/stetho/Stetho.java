// Stand-in for Stetho (not served by the registry): opens no debug bridge; it logs the call.
package com.facebook.stetho;

import android.content.Context;
import android.util.Log;

public class Stetho {

    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
        Log.i("Stetho", "debug bridge not available (stand-in)");
    }
}
