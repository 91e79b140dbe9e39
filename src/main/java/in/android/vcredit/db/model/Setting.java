/*
 * Models one key-value setting and supplies fallback values and the key names for settings stored
 * in the database. getDefaultValue maps a known key to its starting string. It reads the reminder
 * message from stored JSON preferences, while unknown or empty keys give the empty string. save
 * writes through DatabaseHelper and, when asked, mirrors a successful write into SettingsCache, so
 * readers of the cache see the new value. getAllKeys builds the set of key names, including
 * several that have no default here.
 */
package in.android.vcredit.db.model;

import android.text.TextUtils;

import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.StatusCode;

import java.util.Date;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Class to create/manage {@link Setting}
 */
public class Setting {
    private String value;
    private String key;

    public Setting() {
    }

    /**
     * If formatting throws, the error goes to CrashReporter and the empty string is returned
     * instead.
     */
    public static String getCurrentDate() {
        String currDate = "";
        try {
            currDate = DateUtils.formatDateTime(new Date());
        } catch (Exception e) {
            // Frame 0 of a fresh Throwable's stack trace is this method, so the report names where
            // the failure happened.
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return currDate;
    }

    /**
     * Keys with no case, such as VCREDIT_COMPANY_NAME, fall through the switch and keep the empty
     * string.
     */
    public static String getDefaultValue(String key) {
        String value = "";
        // Returning early here also keeps a null key away from the string switch, which would
        // otherwise throw NullPointerException.
        if (TextUtils.isEmpty(key))
            return value;
        switch (key) {
            case "VCREDIT_PASSCODE_ENABLED":
            case "VCREDIT_APP_LANGUAGE":
            case "VCREDIT_SUPPLIER_MODE_ENABLED":
            case "VCREDIT_APP_RATING":
            case "VCREDIT_INTEREST_ENABLED":
            case "VCREDIT_INTEREST_RATE":
            case "VCREDIT_INTEREST_CHARGE_AFTER_FACTOR":
            case "VCREDIT_INTEREST_CHARGE_AFTER_PERIOD":
            case "VCREDIT_LINK_PAYMENT_WITH_CREDIT":
            case "VCREDIT_AUTO_TRANSACTION_SMS_ENABLED":
                value = "0";
                break;
            case "VCREDIT_CURRENCY_SYMBOL":
                value = "₹";
                break;
            case "VCREDIT_AMOUNT_DECIMAL_NUMBER":
                value = "2";
                break;
            case "VCREDIT_CURRENT_DATE_FORMAT":
                value = String.valueOf(0);
                break;
            case "VCREDIT_PAYMENTREMINDERDAYS":
                value = "5";
                break;
            case "VCREDIT_PAYMENT_REMINDER_ENABLED":
            case "VCREDIT_INTEREST_TIME_PERIOD":
            case "VCREDIT_SETTING_DEFAULT_PAYMENT_REMINDER_OPTION":
                value = "1";
                break;
            case "VCREDIT_SETTING_CUSTOM_PAYMENT_REMINDER_MESSAGE":
                // The stored preference is JSON whose default_message object maps locale codes to
                // text, and the current app locale picks the entry. An empty preference leaves the
                // value as the empty string. A parse error or a missing locale key throws and
                // falls back to the built-in message with its balance and date placeholders.
                try {
                    String message = AppPreferences.getInstance().getPaymentReminderMessage();
                    if (!TextUtils.isEmpty(message)) {
                        JSONObject messageObject = new JSONObject(message);
                        value = messageObject.getJSONObject("default_message")
                                .getString(PermissionPrefs.getInstance().getAppLocale());
                    }
                } catch (Exception e) {
                    value = "This is a friendly reminder that you have to pay <balance amount> to me as of <today date>.";
                }
                break;
            case "VCREDIT_COMPANY_LOGO_ID":
            case "VCREDIT_COMPANY_ID":
            case "SETTING_ADD_CUSTOMER_BUTTON_VARIANT_USER":
                value = "-1";
                break;
            case "VCREDIT_START_DATE":
                value = DateUtils.getCurrentTimestamp();
                break;
            case "VCREDIT_PAYMENT_REMINDER_NO_OF_TXN":
                value = String.valueOf(10);
                break;

        }
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The value is set on this object before the write, so it stays changed even when the save
     * fails. The cache is updated only when the database reports success and syncOnApply is true.
     */
    public StatusCode save(String value, boolean syncOnApply) {
        setValue(value);
        StatusCode result = DatabaseHelper.getInstance().saveSetting(this);
        if (result == StatusCode.ERROR_SETTING_SAVE_SUCCESS && syncOnApply) {
            SettingsCache.getInstance().save(this);
        }
        return result;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Shorthand that always mirrors a successful write into SettingsCache.
     */
    public StatusCode saveValue(String value) {
        return save(value, true);
    }

    // no-op
    public void setId(int id) {
    }

    /**
     * A new set is built on every call, so a caller may change it without affecting later calls.
     */
    public static HashSet<String> getAllKeys() {
        HashSet<String> settingKeys = new HashSet<>();
        settingKeys.add("VCREDIT_PASSCODE_ENABLED");
        settingKeys.add("VCREDIT_CURRENCY_SYMBOL");
        settingKeys.add("VCREDIT_AMOUNT_DECIMAL_NUMBER");
        settingKeys.add("VCREDIT_APP_LANGUAGE");
        settingKeys.add("VCREDIT_CURRENT_DATE_FORMAT");
        settingKeys.add("VCREDIT_PAYMENT_REMINDER_ENABLED");
        settingKeys.add("VCREDIT_PAYMENTREMINDERDAYS");
        settingKeys.add("VCREDIT_SUPPLIER_MODE_ENABLED");
        settingKeys.add("VCREDIT_SETTING_DEFAULT_PAYMENT_REMINDER_OPTION");
        settingKeys.add("VCREDIT_SETTING_CUSTOM_PAYMENT_REMINDER_MESSAGE");
        settingKeys.add("VCREDIT_LAST_BACKUP_TIME");
        settingKeys.add("VCREDIT_COMPANY_NAME");
        settingKeys.add("VCREDIT_COMPANY_EMAIL");
        settingKeys.add("VCREDIT_COMPANY_MOBILE");
        settingKeys.add("VCREDIT_COMPANY_ADDRESS");
        settingKeys.add("VCREDIT_COMPANY_LOGO_ID");
        settingKeys.add("VCREDIT_COMPANY_VERIFIED_CONTACT");
        settingKeys.add("VCREDIT_COMPANY_COUNTRY");
        settingKeys.add("VCREDIT_COMPANY_COUNTRY_CODE");
        settingKeys.add("VCREDIT_COMPANY_ID");
        settingKeys.add("VCREDIT_AUTO_TRANSACTION_SMS_ENABLED");
        settingKeys.add("VCREDIT_APP_RATING");
        settingKeys.add("VCREDIT_START_DATE");
        settingKeys.add("VCREDIT_BANK_ACCOUNT_NUMBER");
        settingKeys.add("VCREDIT_IFSC_CODE");
        settingKeys.add("VCREDIT_UPI_ID");
        settingKeys.add("VCREDIT_PAYMENT_LINK");
        settingKeys.add("VCREDIT_PAYMENT_REMINDER_NO_OF_TXN");
        settingKeys.add("VCREDIT_INTEREST_ENABLED");
        settingKeys.add("VCREDIT_INTEREST_RATE");
        settingKeys.add("VCREDIT_INTEREST_TIME_PERIOD");
        settingKeys.add("VCREDIT_INTEREST_CHARGE_AFTER_FACTOR");
        settingKeys.add("VCREDIT_INTEREST_CHARGE_AFTER_PERIOD");
        settingKeys.add("VCREDIT_LINK_PAYMENT_WITH_CREDIT");
        settingKeys.add("SETTING_ADD_CUSTOMER_BUTTON_VARIANT_USER");
        return settingKeys;
    }
}
