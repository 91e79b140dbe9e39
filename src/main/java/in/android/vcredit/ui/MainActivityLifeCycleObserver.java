package in.android.vcredit.ui;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import in.android.vcredit.VCreditApp;
import in.android.vcredit.g.SyncManager;

/**
 * Observes a lifecycle owner and, on ON_DESTROY, starts the sync service (as the home start
 * does when the last backup is old), without progress events.
 */
public class MainActivityLifeCycleObserver implements LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void startSyncService() {
        SyncManager.Companion.getInstance(VCreditApp.getAppContext())
            .startChangeLogService(false);
    }
}
