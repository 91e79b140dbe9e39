package in.android.vcredit;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.birbit.android.jobqueue.k;
import com.clevertap.android.sdk.w0;
import com.crashlytics.android.Crashlytics;
import com.facebook.b0.g_2;
import com.facebook.stetho.Stetho;
import com.google.android.gms.common.e_2;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.h.RemoteConfigManager;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DeviceUtils;
import in.android.vcredit.util.LocaleManager;
import in.android.vcredit.service.MyGcmJobService;
import in.android.vcredit.service.MyJobService;

import io.branch.referral.b_2;
import io.branch.referral.c_2;

public class VCreditApp extends c_2 {
    private static VCreditApp instance;
    private static b_2 branchInstance;
    private static FirebaseAnalytics firebaseAnalytics;
    private static w0 clevertapApi;
    private static g_2 facebookAppEvents;
    private k jobManager;
    /**
     * Filled from appContext on first use, or set directly by setAppContext.
     */
    private static Context cachedAppContext;
    private static Context appContext;

    /**
     * Clears both caches so their next use rebuilds from scratch.
     */
    public static void initialize() {
        SettingsCache.getInstance().clearInstance();
        NameCache.clearInstance();
    }

    private void initJobQueue() {
        com.birbit.android.jobqueue.v.a_2.b_2 builder = new com.birbit.android.jobqueue.v.a_2.b_2(this);

        // Route job queue logs to logcat
        builder.a(new com.birbit.android.jobqueue.y.a_2() {
            @Override
            public void a(String text, Object... args) {
                Log.d("JOBS", String.format(text, args));
            }

            @Override
            public void c(String text, Object... args) {
                Log.e("JOBS", String.format(text, args));
            }

            @Override
            public void a(Throwable t, String text, Object... args) {
                Log.e("JOBS", String.format(text, args), t);
            }

            @Override
            public boolean a() {
                return true;
            }

            // Messages sent through b are dropped.
            @Override
            public void b(String text, Object... args) {
            }
        });

        builder.b(2);

        builder.a(120);

        // Pick a scheduler: JobScheduler on Lollipop and above, GCM otherwise when Play services is available (0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.a(com.birbit.android.jobqueue.c0.a_2.a(this, MyJobService.class), false);
        } else if (e_2.a().c(this) == 0) {
            builder.a(com.birbit.android.jobqueue.c0.c_2.a(this, MyGcmJobService.class), false);
        }
        jobManager = new k(builder.a());

    }

    /**
     * appContext is assigned only at the end of onCreate, so a call before that throws instead of
     * returning null.
     */
    public static Context getAppContext() {
        if (appContext==null){
            throw new NullPointerException("Null appContext while calling getAppContext");
        }
        return appContext;
    }

    /**
     * Once cached, getAppContext is not consulted again; only setAppContext replaces the value.
     */
    public static Context getCachedAppContext() {
        if (cachedAppContext==null){
            cachedAppContext = getAppContext();
        }
        return cachedAppContext;
    }

    /**
     * Null until onCreate has finished.
     */
    public static synchronized VCreditApp getInstance() {
        return instance;
    }

    /**
     * These getters lock this object although their caches are static fields.
     */
    public synchronized b_2 getBranch() {
        if (branchInstance == null) {
            branchInstance = b_2.a(this);
            b_2.k();
            // Attach the CleverTap attribution id
            branchInstance.e("$clevertap_attribution_id", getClevertap().i());
        }

        return branchInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        androidx.multidex.a_2.d(this);
    }

    public synchronized w0 getClevertap() {
        if (clevertapApi == null) {
            com.clevertap.android.sdk.a_2.a(this);
            clevertapApi = w0.k(getApplicationContext());
            // The token may be null; the log records only whether one arrived, never its value.
            String token = FirebaseInstanceId.j().b();
            clevertapApi.a(true);
            Log.i("TOKEN", "token received: " + (token != null));
            w0.a(w0.r0.OFF);
            clevertapApi.a(token, true);
            w0.a(getApplicationContext(), getString(R.string.default_notification_channel_id),
                    getString(R.string.default_vcredit_channel_name),
                    "", NotificationManager.IMPORTANCE_DEFAULT, true);
        }
        return clevertapApi;
    }

    public synchronized g_2 getAppEvents() {
        if (facebookAppEvents == null) {
            facebookAppEvents = g_2.b(this);
            g_2.b(DeviceUtils.getDeviceId2());
        }
        return facebookAppEvents;
    }

    public synchronized FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            // This call initialises CleverTap if it has not been initialised yet.
            String clevertapId = getClevertap().i();
            firebaseAnalytics.a(clevertapId);
        }
        return firebaseAnalytics;
    }

    /**
     * jobManager is an instance field, unlike the other caches.
     */
    public synchronized k getJobManager() {
        if (jobManager == null) {
            initJobQueue();
        }
        return jobManager;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleManager.wrapContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enable Stetho with default settings.
        Stetho.initializeWithDefaults(this);
        io.fabric.sdk.android.c_2.a(this, new Crashlytics());
        FirebaseApp.a(this);
        // CleverTap is initialised ahead of Branch and Firebase Analytics, which read its id.
        getClevertap();

        // Branch object initialization
        getBranch();

        // Facebook App Events
        try {
            g_2.a(this);
        } catch (Exception e) {
            // A failure here is recorded, and startup continues.
            CrashReporter.recordException(e);
        }

        androidx.appcompat.app.e_2.a(true);

        RemoteConfigManager.initRemoteConfig();
        getJobManager();

        // Assigned last, so code above that calls getInstance sees null and getAppContext throws.
        instance = this;
        appContext = getApplicationContext();
    }

    public static void setAppContext(Context appContext) {
        // Only the cached context changes; getAppContext still returns appContext.
        VCreditApp.cachedAppContext = appContext;
    }
}
