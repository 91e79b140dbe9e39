// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served by the registry):
// a plain Service whose two callbacks do nothing until a subclass overrides them. No push service
// reaches it; a run or test hands it a RemoteMessage directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
