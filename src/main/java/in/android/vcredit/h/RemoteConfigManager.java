/*
 * Pulls settings from Firebase Remote Config and copies them into the app's preference stores,
 * where other code reads them. initRemoteConfig must run first: it sets the shared static
 * remoteConfig, applies the XML defaults, starts a fetch and, once the fetch completes, runs every
 * update step in turn. Each step reads one or more keys, some as plain values and some as JSON
 * objects parsed here, and writes the results into AppPreferences or PermissionPrefs. The load
 * methods and the steps they call use remoteConfig without a null check, so they need
 * initRemoteConfig to have run.
 */
package in.android.vcredit.h;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import in.android.vcredit.R;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.util.CrashReporter;

import org.json.JSONObject;

public class RemoteConfigManager {

    /**
     * Null until initRemoteConfig assigns it; the public update methods check for that, while the
     * load methods and the steps they call do not.
     */
    private static FirebaseRemoteConfig remoteConfig;

    /**
     * Re-reads the value from the already activated config; called before initRemoteConfig it
     * throws NullPointerException.
     */
    static void loadDefaultHomeScreen(){
        updateDefaultHomeScreen();
    }

    /**
     * Same precondition as loadDefaultHomeScreen: remoteConfig must already be set.
     */
    static void loadYoutubeId(){
        updateYoutubeId();
    }

    /**
     * Same precondition as loadDefaultHomeScreen: remoteConfig must already be set.
     */
    static void loadPerformanceMonitoring(){
        updatePerformanceMonitoring();
    }

    private static void updateDefaultHomeScreen(){
        String firstScreen = remoteConfig.getString("default_home_screen");
        // An empty value becomes 0 and "2" becomes 2; a non-numeric value throws
        // NumberFormatException, which nothing here catches, so inside the fetch callback it also
        // stops every later step.
        int num = TextUtils.isEmpty(firstScreen)?0:Integer.parseInt(firstScreen);
        AppPreferences.getInstance().setDefaultHomeScreen(num);
    }

    public static void updateVersionData(){
        if(remoteConfig != null ) {
            String versionData = remoteConfig.getString("vcredit_version_data");
            // parseVersionData deals with empty or malformed JSON itself, so the only guard needed
            // here is the null check.
            parseVersionData(versionData);
        }
    }

    public static void updateMessages(){
        if(remoteConfig != null ) {
            // Both message strings are stored verbatim, with no parsing or validation.
            String partyReminderMessage = remoteConfig.getString("payment_reminder_message");
            AppPreferences.getInstance().setPaymentReminderMessage(partyReminderMessage);
            String transcationMessage = remoteConfig.getString("transaction_message");
            AppPreferences.getInstance().setTransactionMessage(transcationMessage);

        }
    }

    private static void updateReferralLinks() {
        try {
            final String TRANSACTION_MESSAGE_REFERRAL_LINK = "transaction_message_referral_link";
            final String PARTY_REMINDER_MESSAGE_REFERRAL_LINK ="party_reminder_message_referral_link";
            final String APP_SHARE_LINK = "vcredit_app_share_link";
            final String REPORT_REFERRAL_LINK = "report_referral_link";
            final String BUSINESS_CARD_REFERRAL_LINK = "business_card_referral_link";

            if (remoteConfig != null ) {
                String data = remoteConfig.getString("vcredit_referral_link");
                // All five keys are read before any is stored, so a missing key makes getString
                // throw JSONException and leaves every stored link unchanged rather than half
                // updated.
                if (data  != null && !data.isEmpty()){
                    JSONObject jsonData = new JSONObject(data);
                    String transaction_msg = jsonData.getString(TRANSACTION_MESSAGE_REFERRAL_LINK);
                    String party_reminder_msg = jsonData.getString(PARTY_REMINDER_MESSAGE_REFERRAL_LINK);
                    String app_share_msg = jsonData.getString(APP_SHARE_LINK);
                    String report_referral_link = jsonData.getString(REPORT_REFERRAL_LINK);
                    String biz_card_referral_link = jsonData.getString(BUSINESS_CARD_REFERRAL_LINK);

                    AppPreferences.getInstance().setTransactionMessageReferralLink(transaction_msg);
                    AppPreferences.getInstance().setPartyReminderMessageReferralLink(party_reminder_msg);
                    AppPreferences.getInstance().setAppShareLink(app_share_msg);
                    AppPreferences.getInstance().setReportReferralLink(report_referral_link);
                    AppPreferences.getInstance().setBusinessCardReferralLink(biz_card_referral_link);
                }
            }
        } catch (Exception e) {
            // Frame 0 of a Throwable created here is this method's own frame, so the report names
            // updateReferralLinks as the place of failure.
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
    }

    private static void updateLegacyReferralLink() {
        if (remoteConfig != null ) {
            String referralLink = remoteConfig.getString("vyapar_referral_link");
            AppPreferences.getInstance().setLegacyReferralLink(referralLink);
        }
    }

    public static void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        // Defaults are set before the fetch so getters return the XML values while nothing has
        // been fetched or activated yet.
        remoteConfig.setDefaults(R.xml.remote_config_default);
        remoteConfig.setConfigSettings(configSettings.build());
        // 3600 is the cache expiration in seconds: fetched values younger than an hour are reused
        // instead of being requested again.
        remoteConfig.fetch(3600).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Only a successful fetch is activated; on failure the steps below still run,
                // reading the values activated earlier or the defaults.
                if(task.isSuccessful()) {
                    remoteConfig.activateFetched();
                }
                // Activation must come before these reads for new values to be seen; the steps
                // themselves are independent, but an uncaught exception in an early one skips all
                // that follow.
                updateDefaultHomeScreen();
                updateYoutubeId();
                updatePerformanceMonitoring();
                updateLanguageSelectionScreen();
                updateVersionData();
                updateMessages();
                updateReferralLinks();
                updateLegacyReferralLink();
            }
        });
    }

    private static void updatePerformanceMonitoring(){
        // The flag is inverted into the setting: true turns performance collection off and false
        // turns it on.
        if (remoteConfig.getBoolean("perf_disable")) {
            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);

        } else {
            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
        }
    }

    private static void updateLanguageSelectionScreen(){
        boolean showSelectLangModal = remoteConfig.getBoolean("show_language_selection_screen");
        AppPreferences.getInstance().setShowLanguageSelectionScreen(showSelectLangModal);
    }

    private static void updateYoutubeId(){
        String youtubeId = remoteConfig.getString("vcredit_youtube_id");
        PermissionPrefs.getInstance().setYoutubeId(youtubeId);
    }

    /**
     * Expects one JSON object holding all seven keys; for example
     * {"latestVersionCode":120,"blockingVersion":100,...} stores 120 as the latest code and 100 as
     * the blocking code. Null or empty input stores nothing.
     */
    public static void parseVersionData(String data) {
        try {
            final String LATEST_VERSION_CODE = "latestVersionCode";
            final String BLOCKING_VERSION = "blockingVersion";
            final String LATEST_VERSION_NAME = "latestVersionName";
            final String UPDATE_MESSAGE = "updateMessage";
            final String BLOCK_MESSAGE = "blockMessage";
            final String NOTIFICATION_INTERVAL = "notificationInterval";
            final String TRACK_MY_SESSION = "session_tracking_enabled";

            if(data != null && !data.isEmpty()){
                JSONObject jsonData = new JSONObject(data);
                // Every field is read before the first write, so a missing key or unconvertible
                // type throws JSONException and leaves all version settings as they were; getInt
                // also accepts a numeric string such as "120".
                int latest_version_code = jsonData.getInt(LATEST_VERSION_CODE);
                int blocking_version = jsonData.getInt(BLOCKING_VERSION);
                String latest_version_name = jsonData.getString(LATEST_VERSION_NAME);
                String update_message = jsonData.getString(UPDATE_MESSAGE);
                String block_message = jsonData.getString(BLOCK_MESSAGE);
                int notification_interval = jsonData.getInt(NOTIFICATION_INTERVAL);
                boolean track_my_session = jsonData.getBoolean(TRACK_MY_SESSION);

                AppPreferences.getInstance().setLatestVersionCode(latest_version_code);
                AppPreferences.getInstance().setLatestVersionName(latest_version_name);
                AppPreferences.getInstance().setBlockingVersion(blocking_version);
                AppPreferences.getInstance().setUpdateMessage(update_message);
                AppPreferences.getInstance().setNotificationInterval(notification_interval);
                AppPreferences.getInstance().setBlockMessage(block_message);
                AppPreferences.getInstance().setSessionTrackingEnabled(track_my_session);
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
    }
}
