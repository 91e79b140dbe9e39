// Stand-in for play-services-gcm's GcmTaskService (not served by the registry): the base class of
// the job queue's GcmJobSchedulerService. Without Play services no GCM task is ever delivered, so
// it binds to nothing.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
