package in.android.vcredit;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import in.android.vcredit.b.NameCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.i.t.StoragePaths;
import in.android.vcredit.standin.ApiStandIn;
import in.android.vcredit.ui.ftu.SplashActivity;

import static org.junit.Assert.assertTrue;

/** Test support: a fresh install, a signed-in user, and the app started from its launcher. */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Robolectric keeps statics across tests while each test gets a new app and new folders: drop
     * what the app caches of the last one, and rebuild what the app's restore path rebuilds.
     */
    public static ApiStandIn freshInstall() {
        ApiStandIn api = ApiStandIn.shared();
        api.reset();
        try {
            for (Class<?> prefs : new Class<?>[]{AppPreferences.class, PermissionPrefs.class}) {
                setStatic(prefs, "instance", null);
            }
            for (String name : new String[]{"imagesPath", "dataPath", "cashItDataPath", "reportsPath"}) {
                setStatic(StoragePaths.class, name, null);
            }
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // On a phone WorkManager's startup provider runs before the app; Robolectric starts no providers.
        if (WorkManagerImpl.getInstance() == null) {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        }
        DatabaseHelper.resetInstance();
        VCreditApp.initialize();
        return api;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Signs a user in at the stand-in (code sent, code verified) and keeps the reply the way
     * RegisterViewModel keeps it, with a business in India as the business-name screen saves it.
     */
    public static String signIn(String mobile) throws Exception {
        ApiStandIn api = ApiStandIn.shared();
        post("api/v-credit/send/otp?country_code=91&mobile=" + mobile, null);
        JsonObject body = new JsonObject();
        body.addProperty("verify_type", 1);
        body.addProperty("mobile", mobile);
        body.addProperty("country_code", "91");
        body.addProperty("otp", api.lastCode(mobile));
        body.addProperty("device_id", "test-device");
        body.addProperty("device_name", "Robolectric");
        JsonObject login = JsonParser.parseString(post("api/v-credit/verify", body.toString())).getAsJsonObject();
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.setCountryCode("91");
        prefs.setAccessToken(login.get("v_token").getAsString());
        prefs.setLoginType(1);
        prefs.setNewUser(false);
        prefs.setMobileNumber(mobile);
        prefs.setString("sp_company_id", login.get("company_id").getAsString());
        prefs.setDeviceId("test-device");
        prefs.setDeviceName("Robolectric");
        saveSetting("VCREDIT_COMPANY_NAME", "Acme Traders");
        saveSetting("VCREDIT_COMPANY_COUNTRY_CODE", "91");
        return login.get("v_token").getAsString();
    }

    public static void saveSetting(String key, String value) {
        Setting setting = new Setting();
        setting.setKey(key);
        setting.saveValue(value);
    }

    /** Starts the launcher activity and follows the screens the app routes to. */
    public static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return follow(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get());
    }

    /** Builds each activity that the given one started, in turn, and returns the last. */
    public static Activity follow(Activity activity) {
        for (int hop = 0; hop < 6; hop++) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                break; // an outside app (dialer, WhatsApp...): the caller checks the intent
            }
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for work that the app hands to other threads (Retrofit, AsyncTask, Rx) to land. */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for work that the app hands to other threads. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 300; i++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            }
            assertTrue("condition not met in time", condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static int partyId(String name) {
        return NameCache.getInstance().findByName(name).getPartyId();
    }

    private static String post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiStandIn.shared().baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            if (json != null) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
