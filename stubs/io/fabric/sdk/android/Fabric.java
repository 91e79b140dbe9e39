// Stand-in for Fabric (not served by the registry): starts no kit and sends nothing; it logs which
// kits it was given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit<?>... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        for (Kit<?> kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getName() + " registered (stand-in, nothing is sent)");
        }
        return instance;
    }
}
