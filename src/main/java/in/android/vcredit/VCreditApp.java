/*
 * Application class that starts crash reporting, Firebase, CleverTap, Branch, Facebook App Events,
 * remote config and a background job queue when the process starts, then hands them out through
 * getters. Each SDK handle lives in a static field that a synchronized getter creates on first
 * use, so onCreate and later callers share one object. getBranch and getFirebaseAnalytics both
 * call getClevertap to read its attribution id, which ties the three to the same identifier.
 * onCreate sets instance and appContext only after the SDKs are up, and getAppContext throws until
 * then.
 */
package in.android.vcredit;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.birbit.android.jobqueue.JobManager;
import com.clevertap.android.sdk.CleverTapAPI;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.stetho.Stetho;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.h.RemoteConfigManager;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DeviceUtils;
import in.android.vcredit.util.LocaleManager;
import in.android.vcredit.service.MyGcmJobService;
import in.android.vcredit.service.MyJobService;
import in.android.vcredit.service.SendClevertapIdToBranchWorker;

import io.branch.referral.Branch;
import io.branch.referral.BranchApp;

public class VCreditApp extends BranchApp {
    private static VCreditApp instance;
    private static Branch branchInstance;
    private static FirebaseAnalytics firebaseAnalytics;
    private static CleverTapAPI clevertapApi;
    private static AppEventsLogger facebookAppEvents;
    private JobManager jobManager;
    private static Context cachedAppContext;
    private static Context appContext;

    /**
     * Drops the cached settings and names so that they are loaded again on next access.
     */
    public static void initialize() {
        SettingsCache.getInstance().clearInstance();
        NameCache.clearInstance();
    }

    private void initJobQueue() {
        com.birbit.android.jobqueue.config.Configuration.Builder builder = new com.birbit.android.jobqueue.config.Configuration.Builder(this);

        // Route job queue logs to logcat
        builder.customLogger(new com.birbit.android.jobqueue.log.CustomLogger() {
            @Override
            public void d(String text, Object... args) {
                Log.d("JOBS", String.format(text, args));
            }

            @Override
            public void e(String text, Object... args) {
                Log.e("JOBS", String.format(text, args));
            }

            @Override
            public void e(Throwable t, String text, Object... args) {
                Log.e("JOBS", String.format(text, args), t);
            }

            @Override
            public boolean isDebugEnabled() {
                // Returning true lets debug-level messages reach the d method, while v discards
                // verbose output.
                return true;
            }

            @Override
            public void v(String text, Object... args) {
            }
        });

        // At most two consumer threads run queued jobs at the same time.
        builder.maxConsumerCount(2);

        builder.consumerKeepAlive(120);

        // Pick a scheduler: JobScheduler on Lollipop and above, GCM otherwise when Play services is available (0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.scheduler(com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService.createSchedulerFor(this, MyJobService.class), false);
        } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0) {
            builder.scheduler(com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService.createSchedulerFor(this, MyGcmJobService.class), false);
        }
        // If neither branch matches, no scheduler is set and the manager is built without one.
        jobManager = new JobManager(builder.build());

    }

    public static Context getAppContext() {
        // appContext is assigned near the end of onCreate, so any call made before that point,
        // including from the SDK setup earlier in onCreate, throws here.
        if (appContext==null){
            throw new NullPointerException("Null appContext while calling getAppContext");
        }
        return appContext;
    }

    /**
     * setAppContext can fill the cached context first; otherwise the first call copies appContext,
     * inheriting its exception before onCreate.
     */
    public static Context getCachedAppContext() {
        if (cachedAppContext==null){
            cachedAppContext = getAppContext();
        }
        return cachedAppContext;
    }

    /**
     * Returns null until onCreate has finished its SDK setup.
     */
    public static synchronized VCreditApp getInstance() {
        return instance;
    }

    /**
     * The nested getClevertap call is safe: both methods lock this same instance, and Java
     * monitors are reentrant.
     */
    public synchronized Branch getBranch() {
        if (branchInstance == null) {
            branchInstance = Branch.getAutoInstance(this);
            Branch.enableLogging();
            // Attach the CleverTap attribution id
            branchInstance.setRequestMetadata("$clevertap_attribution_id", getClevertap().getCleverTapAttributionIdentifier());
        }

        return branchInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex in attachBaseContext makes classes from secondary dex files loadable
        // before onCreate runs.
        androidx.multidex.MultiDex.install(this);
    }

    public synchronized CleverTapAPI getClevertap() {
        if (clevertapApi == null) {
            // The lifecycle callback is registered before the default instance is fetched, so
            // CleverTap can track activities from the start.
            com.clevertap.android.sdk.ActivityLifecycleCallback.register(this);
            clevertapApi = CleverTapAPI.getDefaultInstance(getApplicationContext());
            // FirebaseInstanceId needs FirebaseApp to be initialized, which onCreate does before
            // its first getClevertap call; the token may be null, and it is passed on unchanged.
            String token = FirebaseInstanceId.getInstance().getToken();
            clevertapApi.enableDeviceNetworkInfoReporting(true);
            // Logs only whether a token exists, never the token itself.
            Log.i("TOKEN", "token received: " + (token != null));
            CleverTapAPI.setDebugLevel(CleverTapAPI.LogLevel.OFF);
            clevertapApi.pushFcmRegistrationId(token, true);
            CleverTapAPI.createNotificationChannel(getApplicationContext(), getString(R.string.default_notification_channel_id),
                    getString(R.string.default_vcredit_channel_name),
                    "", NotificationManager.IMPORTANCE_DEFAULT, true);
        }
        return clevertapApi;
    }

    public synchronized AppEventsLogger getAppEvents() {
        if (facebookAppEvents == null) {
            facebookAppEvents = AppEventsLogger.newLogger(this);
            // The Facebook user id is the device id, not the CleverTap id used by the other SDKs.
            AppEventsLogger.setUserID(DeviceUtils.getDeviceId2());
        }
        return facebookAppEvents;
    }

    public synchronized FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            String clevertapId = getClevertap().getCleverTapAttributionIdentifier();
            // Using the CleverTap attribution id here lets Firebase events match CleverTap and
            // Branch data for the same user.
            firebaseAnalytics.setUserId(clevertapId);
        }
        return firebaseAnalytics;
    }

    public synchronized JobManager getJobManager() {
        if (jobManager == null) {
            initJobQueue();
        }
        return jobManager;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app locale after a configuration change, such as a system language
        // switch, may have reset it.
        LocaleManager.wrapContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stetho's inspector, with default settings, opens only in a debuggable build.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Stetho.initializeWithDefaults(this);
        }
        // Crashlytics starts before the other SDKs so that failures in their setup are reported.
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());
        // FirebaseApp must be initialized before getClevertap, because that getter reads a
        // Firebase token.
        FirebaseApp.initializeApp(this);
        getClevertap();

        // Branch object initialization
        getBranch();

        // Facebook App Events
        try {
            // A failure here is recorded instead of aborting the rest of startup.
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }

        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        RemoteConfigManager.initRemoteConfig();
        // Builds the job queue eagerly so that queued jobs can resume when the process starts.
        getJobManager();

        instance = this;
        appContext = getApplicationContext();

        // Until the advertising id has reached Branch once, a worker sends it.
        try {
            // While this flag stays false, every launch tries to enqueue the worker; KEEP drops
            // the new request if unique work with this name is already pending, so duplicates do
            // not pile up.
            if (!AppPreferences.getInstance().getBoolean("IS_CLEVERTAP_ID_UPDATED_FOR_BRANCH", false)) {
                WorkManager.getInstance(this).enqueueUniqueWork("send_clevertap_id_to_branch", ExistingWorkPolicy.KEEP,
                        OneTimeWorkRequest.from(SendClevertapIdToBranchWorker.class));
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
    }

    /**
     * Sets only the cached context; appContext stays unchanged, so getAppContext still throws
     * before onCreate.
     */
    public static void setAppContext(Context appContext) {
        VCreditApp.cachedAppContext = appContext;
    }
}
