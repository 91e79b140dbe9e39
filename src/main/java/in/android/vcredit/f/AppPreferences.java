package in.android.vcredit.f;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import in.android.vcredit.R;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.StringResources;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Class to handle shared preferences
 *
 */
public class AppPreferences {
    private static AppPreferences instance;
    private SharedPreferences prefs;
    /**
     * Shared by most setters, and each call replaces it with a fresh editor from prefs.edit().
     */
    private SharedPreferences.Editor editor;

    /**
     * Lazily created singleton. initPrefs needs the app context to be available on first call.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
            instance.initPrefs();
        }
        return instance;
    }

    /**
     * Initializing preferences
     */
    private void initPrefs() {
        prefs = VCreditApp.getAppContext()
                .getSharedPreferences(
                        "_vcredit_pref", Context.MODE_PRIVATE);
    } 
    /**
     *
     * @return Returns if session tracking is enabled
     */
    private boolean isSessionTrackingEnabled() {
        return prefs.getBoolean("session_tracking_enabled", true);
    }

    /**
     * @return Return days since last inactivity
     */
    public long getDaysSinceLastInactivity() {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());
        // HOUR_OF_DAY is set rather than cleared, because after clear() Calendar can still derive
        // the hour from HOUR and AM_PM.
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.clear(Calendar.MINUTE);
        current.clear(Calendar.SECOND);
        current.clear(Calendar.MILLISECOND);

        Calendar future = Calendar.getInstance();
        // With nothing saved, this defaults to now, so the result is 0.
        future.setTimeInMillis(getLastInactivityPeriod());
        future.set(Calendar.HOUR_OF_DAY, 0);
        future.clear(Calendar.MINUTE);
        future.clear(Calendar.SECOND);
        future.clear(Calendar.MILLISECOND);

        long milliseconds = current.getTimeInMillis() - future.getTimeInMillis();
        long days = TimeUnit.MILLISECONDS.toDays(milliseconds);

        return days > 0 ? days : 0;
    }

    /**
     * @return Returns app share referral link
     */
    public String getAppShareLink() {
        return prefs.getString("vcredit_app_share_link", "https://app.ledgerbook.example/udhar-bahi-khata");
    }

    /**
     * @return Returns mobile number
     */
    public String getMobileNumber() {
        return prefs.getString("sp_mobile_number", "");
    }

    /**
     * @return Returns vyapar referral link
     */
    public String getVyaparReferralLink() {
        return prefs.getString("vyapar_referral_link", "https://mobile.billingapp.example/gst-billing");
    }

    /**
     * Increment unsynced transactions count
     */
    public void incrementUnsyncedTransactionCount() {
        // If the key is absent, the first call stores 1. After that, each call adds 1, so
        // three calls from empty store 1, 2, 3.
        long unsyncedTransactions = prefs.contains("SP_NO_OF_UNSYNCED_TRANSACTIONS") ? getUnsyncedTransactions() + 1 : 1;
        setUnsyncedTransactions(unsyncedTransactions);
    }

    /**
     * Counts the session while fewer than five sessions are counted
     *
     * @return Returns if session tracking is currently enabled
     */
    public boolean checkAndCountSession() {
        // Only the first five calls count. Stored counts 0 to 4 are incremented and return the
        // tracking flag. From count 5 on, the method returns false and writes nothing, whatever
        // the flag says.
        boolean isTrackingEnabled = false;
        int sessionCount = prefs.getInt("sp_session_count", 0);
        if (sessionCount < 5) {
            isTrackingEnabled = isSessionTrackingEnabled();
            sessionCount++;
            setSessionCount(sessionCount);
        }
        return isTrackingEnabled;
    }

    /**
     * Saves last inactivity period
     */
    public void saveLastInactivityPeriod() {
        // Saves today's local midnight rather than the exact time, to match the truncation in
        // getDaysSinceLastInactivity.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        // Must run before the new value is written, because getDaysSinceLastInactivity reads the
        // previously saved time. Reversing the order would always report 0.
        AnalyticsTracker.trackProperty("LAST_INACTIVITY_PERIOD", getDaysSinceLastInactivity());

        editor = prefs.edit();
        editor.putLong("SP_USER_LAST_INACTIVITY_PERIOD", calendar.getTimeInMillis());
        editor.apply();
    }

    /**
     *
     * @param isNewUser Saves value in boolean isNewUser to store firstTimeUser
     */
    public void setNewUser(boolean isNewUser) {
        editor = prefs.edit();
        editor.putBoolean("sp_is_new_user", isNewUser);
        editor.apply();
    }

    /**
     * @return Returns access token
     */
    public String getAccessToken() {
        return prefs.getString("sp_access_token", "");
    }

    /**
     * Saves the access token
     *
     * @param accessToken Access token to save
     */
    public void setAccessToken(String accessToken) {
        editor = prefs.edit();
        editor.putString("sp_access_token", accessToken);
        editor.apply();
    }

    /**
     *
     * @param loginType Saves the login type as integer
     */
    public void setLoginType(int loginType) {
        editor = prefs.edit();
        editor.putInt("_sp_login_type", loginType);
        editor.apply();
    }

    /**
     *
     * @param seconds Stores the notification interval
     */
    public void setNotificationInterval(int seconds) {
        editor = prefs.edit();
        editor.putInt("notificationInterval", seconds);
        // commit writes synchronously, unlike the apply used by most setters.
        editor.commit();
    }

    /**
     *
     * @param countryCode Stores the country code, empty if none is given
     */
    public void setCountryCode(String countryCode) {
        // Both null and empty are stored as "", so the getter never returns null for this key.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "";
        }
        editor = prefs.edit();
        editor.putString("sp_country_code", countryCode);
        editor.apply();
    }

    /**
     *
     * @return Returns default home screen code
     */
    public int getDefaultHomeScreen() {
        return prefs.getInt("default_home_screen", 0);
    }

    /**
     * @param deviceId Stores device id
     */
    public void setDeviceId(String deviceId) {
        editor = prefs.edit();
        editor.putString("sp_device_id", deviceId);
        editor.apply();
    }

    /**
     * @return Returns device id
     */
    public String getDeviceId() {
        return prefs.getString("sp_device_id", "");
    } 

    /**
     * @return Returns device name
     */
    public String getDeviceName() {
        return prefs.getString("sp_device_name", "");
    }

    /**
     * @return Returns status of first Time user
     * Checks if first time user
     */
    public boolean isNewUser() {
        return prefs.getBoolean("sp_is_new_user", true);
    }

    /**
     * @return Returns last check time
     */
    public long getLastCheckedTime() {
        long lastCheckedTime = 0;
        try {
            // getLong throws ClassCastException if the key holds another type. In that case 0 is
            // returned and the error reported.
            lastCheckedTime = prefs.getLong("sp_last_checked_time", 0);
        } catch (Exception e) {
            // The first stack frame of a new Throwable names this method as the reporting
            // location.
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return lastCheckedTime;
    }

    /**
     * @return Returns last time inactivity period
     */
    public long getLastInactivityPeriod() {
        return prefs.getLong("SP_USER_LAST_INACTIVITY_PERIOD", System.currentTimeMillis());
    }

    /**
     * @return Returns latest version code of the available app
     */
    public int getLatestVersionCode() {
        // The initial 1 is only returned when getInt throws. An absent key gives 0.
        int latestVersionCode = 1;
        try {
            latestVersionCode = prefs.getInt("latestVersionCode", 0);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return latestVersionCode;
    }

    /**
     * @return Returns latest version name
     */
    public String getLatestVersionName() {
        String latestVersionName = "0";
        try {
            latestVersionName = prefs.getString("latestVersionName", "0");
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return latestVersionName;
    }

    /**
     * @return Returns login type saved value
     */
    public int getLoginType() {
        return prefs.getInt("_sp_login_type", 0);
    }

    /**
     *
     * @param mobile_number Mobile number to save
     */
    public void setMobileNumber(String mobile_number) {
        editor = prefs.edit();
        editor.putString("sp_mobile_number", mobile_number);
        editor.apply();
    }

    /**
     * @return Returns notification interval
     */
    public int getNotificationInterval() {
        // 24 is returned both when the key is absent and when reading fails.
        int notificationInterval = 24;
        try {
            notificationInterval = prefs.getInt("notificationInterval", 24);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return notificationInterval;
    }

    /**
     * @return Returns number of unsynced transactions, 0 if none is saved
     */
    public long getUnsyncedTransactions() {
        return prefs.getLong("SP_NO_OF_UNSYNCED_TRANSACTIONS", 0l);
    }

    /**
     * @return Returns rate us dialog seen index
     */
    public int getRateUsDialogSeenIndex() {
        // -1 means no index has been saved.
        return prefs.getInt("SP_RATE_US_DIALOG_SEEN_INDEX", -1);
    }

    /**
     * @return Returns report referral link
     */
    public String getReportReferralLink() {
        return prefs.getString("report_referral_link", "https://app.ledgerbook.example/leadger-account-book");
    }

    /**
     * @return Returns if the language selection screen should be shown
     */
    public boolean shouldShowLanguageSelection() {
        return prefs.getBoolean("show_language_selection_screen", false);
    }

    /**
     * @return Returns transaction message referral link
     */
    public String getTransactionMessageReferralLink() {
        return prefs.getString("transaction_message_referral_link", "https://app.ledgerbook.example/leadger-account-book");
    }

    /**
     * @return Returns transaction message
     */
    public String getTransactionMessage() {
        return prefs.getString("transaction_message", "");
    }

    /**
     * @return Returns unauthorized user value
     */
    public boolean isUnauthorizedUser() {
        return prefs.getBoolean("SP_UNAUTHORIZED_USER_FLAG", false);
    }

    /**
     * @return Returns update message
     */
    public String getUpdateMessage() {
        // An absent key gives null. "UI Enhancements" is only returned when getString throws.
        String updateMessage = "UI Enhancements";
        try {
            updateMessage = prefs.getString("updateMessage", null);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return updateMessage;
    }

    /**
     *
     * @param defaultHomeScreen Stores the default home screen code
     */
    public void setDefaultHomeScreen(int defaultHomeScreen) {
        try {
            editor = prefs.edit();
            editor.putInt("default_home_screen", defaultHomeScreen);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * @param paymentReminderMessage Stores last payment reminder message
     */
    public void setPaymentReminderMessage(String paymentReminderMessage) {
        editor = prefs.edit();
        editor.putString("payment_reminder_message", paymentReminderMessage);
        editor.apply();
    }

    public void setDeviceName(String deviceName) {
        editor = prefs.edit();
        editor.putString("sp_device_name", deviceName);
        editor.apply();
    }

    public void setLatestVersionName(String latestVersionName) {
        editor = prefs.edit();
        editor.putString("latestVersionName", latestVersionName);
        editor.commit();
    }

    public void setPartyReminderMessageReferralLink(String partyReminderMessageReferralLink) {
        editor = prefs.edit();
        editor.putString("party_reminder_message_referral_link", partyReminderMessageReferralLink);
        editor.apply();
    }

    public void setTransactionMessageReferralLink(String transactionMessageReferralLink) {
        editor = prefs.edit();
        editor.putString("transaction_message_referral_link", transactionMessageReferralLink);
        editor.apply();
    }

    public void setAppShareLink(String link) {
        editor = prefs.edit();
        editor.putString("vcredit_app_share_link", link);
        editor.apply();
    }

    public void setReportReferralLink(String reportReferralLink) {
        editor = prefs.edit();
        editor.putString("report_referral_link", reportReferralLink);
        editor.apply();
    }

    public void setTransactionMessage(String transactionMessage) {
        editor = prefs.edit();
        editor.putString("transaction_message", transactionMessage);
        editor.apply();
    }

    public void setUpdateMessage(String updateMessage) {
        editor = prefs.edit();
        editor.putString("updateMessage", updateMessage);
        editor.commit();
    }

    public void setLegacyReferralLink(String vyaparReferralLink) {
        editor = prefs.edit();
        editor.putString("vyapar_referral_link", vyaparReferralLink);
        editor.apply();
    }

    public void setBlockingVersion(int blockingVersion) {
        editor = prefs.edit();
        editor.putInt("blockingVersion", blockingVersion);
        editor.commit();
    }

    public void setUnauthorizedUser(boolean unauthorizedUser) {
        editor = prefs.edit();
        editor.putBoolean("SP_UNAUTHORIZED_USER_FLAG", unauthorizedUser);
        editor.apply();
    }

    /**
     * @return Returns blocking version
     */
    public int getBlockingVersion() {
        int blockingVersion = 0;
        try {
            blockingVersion = prefs.getInt("blockingVersion", 0);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return blockingVersion;
    }

    public void setBusinessCardReferralLink(String businessCardReferralLink) {
        editor = prefs.edit();
        editor.putString("business_card_referral_link", businessCardReferralLink);
        editor.apply();
    }

    /**
     * @return Returns saved country code
     */
    public String getCountryCode() {
        String countryCode = "";
        try {
            countryCode = prefs.getString("sp_country_code", "");
        } catch (Exception e) {
            // Falls back to an empty country code
        }
        return countryCode;
    }

    /**
     * @return Returns payment reminder message
     */
    public String getPaymentReminderMessage() {
        return prefs.getString("payment_reminder_message", "");
    }

    /**
     * @return Returns next party reminder time
     */
    public long getNextPartyReminderTime() {
        return prefs.getLong("_sp_next_party_reminder_time", 0);
    }

    public void setShowLanguageSelectionScreen(boolean showLanguageSelection) {
        editor = prefs.edit();
        editor.putBoolean("show_language_selection_screen", showLanguageSelection);
        editor.apply();
    }

    public void setRateUsDialogSeenIndex(int rateUsDialogSeenIndex) {
        editor = prefs.edit();
        editor.putInt("SP_RATE_US_DIALOG_SEEN_INDEX", rateUsDialogSeenIndex);
        editor.apply();
    }

    public void setSessionCount(int count) {
        // shouldReset is false, so this always overwrites the stored count.
        setSessionCountIfNew(count, false);
    }

    public void setBlockMessage(String emptyMessage) {
        editor = prefs.edit();
        editor.putString("blockMessage", emptyMessage);
        editor.commit();
    }

    /**
     * Stores lastCheckedTime in sharedPrefs
     *
     * @param currentTimeMillis
     */
    public void setLastCheckedTime(long currentTimeMillis) {
        editor = prefs.edit();
        editor.putLong("sp_last_checked_time", currentTimeMillis);
        editor.commit();
    }

    public void setLatestVersionCode(int latestVersionCode) {
        editor = prefs.edit();
        editor.putInt("latestVersionCode", latestVersionCode);
        editor.commit();
    }

    /**
     * @return Returns business card referral link
     */
    public String getBusinessCardReferralLink() {
        return prefs.getString("business_card_referral_link", "https://app.ledgerbook.example/leadger-account-book");
    }

    public void setUnsyncedTransactions(long unSyncedTransactions) {
        editor = prefs.edit();
        editor.putLong("SP_NO_OF_UNSYNCED_TRANSACTIONS", unSyncedTransactions);
        editor.apply();
    }

    /**
     * Enables / disables session tracking
     *
     * @param enable
     */
    public void setSessionTrackingEnabled(boolean enable) {
        editor = prefs.edit();
        editor.putBoolean("session_tracking_enabled", enable);
        editor.apply();
    }

    //Clears preference
    public void clearAll() {
        // Synchronously removes every key in this file, including the access token and session
        // count. The singleton stays usable afterwards.
        prefs.edit().clear().commit();
    }

    //gets block message
    public String getBlockMessage() {
        // An absent key gives null. The string resource is only used when reading throws.
        String blockMessage = null;
        try {
            blockMessage = prefs.getString("blockMessage", null);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            blockMessage = StringResources.getString(R.string.old_app_version);
        }
        return blockMessage;
    }

    /**
     * Saves the session count; when shouldReset is true, only if no count is saved yet
     *
     * @param count
     * @param shouldReset
     */
    public void setSessionCountIfNew(int count, boolean shouldReset) {
        try {
            // With shouldReset false this always writes. With true it only seeds a count when none
            // exists, so setSessionCountIfNew(0, true) keeps a stored 3.
            if (!shouldReset || !prefs.contains("sp_session_count")) {
                editor = prefs.edit();
                editor.putInt("sp_session_count", count);
                editor.apply();
            }
        } catch (Exception e) {
        }
    }

    /**
     * These generic helpers write to the same file as the typed accessors. Storing a key with a
     * different type makes the matching typed getter throw ClassCastException.
     */
    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor spe = prefs.edit();
        spe.putBoolean(key, value);
        spe.commit();
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor spe = prefs.edit();
        spe.putInt(key, value);
        spe.commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    /**
     * Set Long in sharedPrefs
     *
     * @param key
     * @param value
     */
    public void setLong(String key, long value) {
        SharedPreferences.Editor spe = prefs.edit();
        spe.putLong(key, value);
        spe.commit();
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor spe = prefs.edit();
        spe.putString(key, value);
        spe.commit();
    }

    /**
     * Get long in sharedPrefs, 0 if not present
     *
     * @param key : Prefs Key
     */
    public long getLong(String key) {
        // Returns 0 when the key is absent.
        return prefs.getLong(key, 0);
    }

    /**
     * @return Returns string if value in key is present else empty string
     */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }
}
