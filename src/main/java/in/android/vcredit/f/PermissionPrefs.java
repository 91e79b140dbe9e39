package in.android.vcredit.f;

import android.content.Context;
import android.content.SharedPreferences;

import in.android.vcredit.VCreditApp;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.util.ShareHelper;

/**
 * Preference class for saving permission related stuff, the app locale and the youtube id
 */

public class PermissionPrefs {
    private static PermissionPrefs instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Created lazily on first call. initPrefs needs VCreditApp.getAppContext() to be available by
     * then.
     */
    public static PermissionPrefs getInstance() {
        if (instance == null) {
            instance = new PermissionPrefs();
            instance.initPrefs();
        }
        return instance;
    }

    /**
     * Initializing prefs
     */
    private void initPrefs() {
        prefs = VCreditApp.getAppContext()
                .getSharedPreferences(
                        "_permission_vcredit_pref", Context.MODE_PRIVATE);
    }

    /**
     * Returns whether the permission is asked for the first time and, if so, marks it as asked
     *
     * @param permission        Permission to check
     * @param isFirstTimeToAsk  Not used
     */
    public boolean consumeFirstTimePermission(String permission, boolean isFirstTimeToAsk) {
        // A missing key defaults to true, so every permission counts as first-time until it is
        // marked. The first call returns true and writes false; later calls return false.
        boolean isAskedForFirstTime = prefs.getBoolean("sp_first_time_permission_asked_for_" + permission,
                true);
        if (isAskedForFirstTime) {
            markPermissionAsked(permission);
        }
        return isAskedForFirstTime;
    }

    /**
     * Saves the youtube id
     *
     * @param youtubeId youtube id to save
     */
    public void setYoutubeId(String youtubeId) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("vcredit_youtube_id", youtubeId);
        // commit blocks until the value is written to disk.
        edit.commit();
    }

    /**
     * @return Return app saved locale
     */
    public String getAppLocale() {
        // This default name is both the fallback for the stored value and the result if the lookup
        // below throws.
        String locale = ShareHelper.getDefaultLanguageName();
        try {
            // The stored value is a language name that is converted to its code. If findByName or
            // getCode throws, the default name is returned as is.
            AppConstants.Language deviceLanguage = AppConstants.Language.findByName(prefs.getString("sp_app_locale", locale));
            locale = deviceLanguage.getCode();
        } catch (Exception e) {
            // Fall back to the default language
        }
        return locale;
    }

    /**
     * @return Returns youtube id
     */
    public String getYoutubeId() {
        return prefs.getString("vcredit_youtube_id", "sIlcCfNpX54");
    }

    /**
     * Mark the permission as asked for
     *
     * @param permission Permission to mark as asked
     */
    public void markPermissionAsked(String permission) {
        SharedPreferences.Editor editor = prefs.edit();
        // The key prefix must match the one read in consumeFirstTimePermission.
        editor.putBoolean("sp_first_time_permission_asked_for_" + permission, false);
        editor.commit();
    }

    /**
     * Save the app locale
     *
     * @param locale language locale
     */
    public void setAppLocale(String locale) {
        try {
            // Reuses the shared editor field. apply writes in the background, and any exception is
            // ignored.
            editor = prefs.edit();
            editor.putString("sp_app_locale", locale);
            editor.apply();
        } catch (Exception e) {
        }
    }
}
