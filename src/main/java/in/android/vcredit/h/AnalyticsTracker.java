/*
 * Sends app events and user attributes to the analytics clients reached through VCreditApp, and to
 * the static Facebook, Branch and UXCam entry points. Each public track method fans an event out
 * along two paths. One is a map path to the getClevertap() client through sendEventValues or
 * sendEventMap. The other is a Bundle path to the Firebase, getAppEvents() and Branch loggers
 * through sendClickEvent or sendEventBundle. User attributes go through collectSettings and
 * trackProperty, which push profile maps to getClevertap() and single properties through
 * sendProperty.
 */
package in.android.vcredit.h;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.uxcam.UXCam;

import in.android.vcredit.VCreditApp;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.DeviceUtils;
import in.android.vcredit.util.ShareHelper;

import io.branch.referral.util.BranchEvent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AnalyticsTracker {

    /**
     * Maps each key from Setting.getAllKeys() that this switch knows to a string read from
     * SettingsCache or PermissionPrefs. Each kept key is also sent at once through sendProperty,
     * so calling this has side effects even when the returned map is discarded. An exception from
     * any getter ends the loop, and the map holds only the keys read before it.
     */
    public static Map<String, Object> collectSettings() {
        final Map<String, Object> valueMap = new HashMap<>();
        try{

            for(String key: Setting.getAllKeys()) {
                String value = "";
                switch (key) {
                    case "VCREDIT_PASSCODE_ENABLED":
                        // Most flags are written as "1" or "0", but VCREDIT_INTEREST_ENABLED below
                        // uses String.valueOf and so yields "true" or "false".
                        value = SettingsCache.getInstance().isPasscodeEnabled() ? "1" : "0";
                        break;
                    case "VCREDIT_CURRENCY_SYMBOL":
                        value = SettingsCache.getInstance().getCurrencySymbol();
                        break;
                    case "VCREDIT_AMOUNT_DECIMAL_NUMBER":
                        value = String.valueOf(SettingsCache.getInstance().getAmountDecimals());
                        break;
                    case "VCREDIT_APP_LANGUAGE":
                        value = PermissionPrefs.getInstance().getAppLocale();
                        break;
                    case "VCREDIT_CURRENT_DATE_FORMAT":
                        value = String.valueOf(SettingsCache.getInstance().getDateFormat());
                        break;
                    case "VCREDIT_PAYMENT_REMINDER_ENABLED":
                        value = SettingsCache.getInstance().isPaymentReminderEnabled() ? "1" : "0";
                        break;
                    case "VCREDIT_PAYMENTREMINDERDAYS":
                        value = String.valueOf(SettingsCache.getInstance().getPaymentReminderDays());
                        break;
                    case "VCREDIT_SUPPLIER_MODE_ENABLED":
                        value = SettingsCache.getInstance().isSupplierModeEnabled() ? "1" : "0";
                        break;
                    case "VCREDIT_SETTING_DEFAULT_PAYMENT_REMINDER_OPTION":
                        value = SettingsCache.getInstance().getPaymentReminderOption();
                        break;
                    case "VCREDIT_SETTING_CUSTOM_PAYMENT_REMINDER_MESSAGE":
                        value = SettingsCache.getInstance().getPaymentReminderMessage();
                        break;
                    case "VCREDIT_LAST_BACKUP_TIME":
                        // Formats the backup time with an English locale whatever the app language
                        // is; a null result leaves the value empty.
                        String backupTime = DateUtils.formatDate(SettingsCache.getInstance().getLastBackupTime(), new Locale(AppConstants.Language.English.getCode()));
                        if(backupTime != null) {
                            value = backupTime;
                        }
                        break;
                    case "VCREDIT_COMPANY_NAME":
                        value = SettingsCache.getInstance().getCompanyName();
                        // Company name, email and mobile are also pushed as separate profile
                        // properties named Name, Email and Phone through trackProperty, besides
                        // the map entry under their own key.
                        trackProperty("Name", value);
                        break;
                    case "VCREDIT_COMPANY_EMAIL":
                        value = SettingsCache.getInstance().getCompanyEmail();
                        trackProperty("Email", value);
                        break;
                    case "VCREDIT_COMPANY_MOBILE":
                        value = SettingsCache.getInstance().getCompanyMobile();
                        trackProperty("Phone", value);
                        break;
                    case "VCREDIT_COMPANY_ADDRESS":
                        value = SettingsCache.getInstance().getCompanyAddress();
                        break;
                    case "VCREDIT_COMPANY_LOGO_ID":
                        value = String.valueOf(SettingsCache.getInstance().getCompanyLogoId());
                        break;
                    case "VCREDIT_COMPANY_VERIFIED_CONTACT":
                        value = SettingsCache.getInstance().getCompanyVerifiedContact();
                        break;
                    case "VCREDIT_COMPANY_COUNTRY":
                        value = SettingsCache.getInstance().getCompanyCountry();
                        break;
                    case "VCREDIT_COMPANY_COUNTRY_CODE":
                        value = SettingsCache.getInstance().getCompanyCountryCode();
                        break;
                    case "VCREDIT_COMPANY_ID":
                        value = SettingsCache.getInstance().getCompanyId();
                        break;
                    case "VCREDIT_AUTO_TRANSACTION_SMS_ENABLED":
                        value = SettingsCache.getInstance().isAutoTransactionSmsEnabled() ? "1" : "0";
                        break;
                    case "VCREDIT_APP_RATING":
                        value = SettingsCache.getInstance().getAppRating();
                        break;
                    case "VCREDIT_START_DATE":
                        value = SettingsCache.getInstance().getStartDate();
                        break;
                    case "VCREDIT_PAYMENT_REMINDER_NO_OF_TXN":
                        value = String.valueOf(SettingsCache.getInstance().getPaymentReminderTxnCount());
                        break;
                    case "VCREDIT_INTEREST_ENABLED":
                        value = String.valueOf(SettingsCache.getInstance().isInterestEnabled());
                        break;
                    case "VCREDIT_BANK_ACCOUNT_NUMBER":
                    case "VCREDIT_IFSC_CODE":
                        // When no bank account is cached, both keys keep an empty value and still
                        // go into the map.
                        if(SettingsCache.getInstance().getBankAccount() != null) {
                            if(key == "VCREDIT_BANK_ACCOUNT_NUMBER") {
                                value = (String) SettingsCache.getInstance().getBankAccount().first;
                            }else if(key == "VCREDIT_IFSC_CODE") {
                                value = (String) SettingsCache.getInstance().getBankAccount().second;
                            }
                        }
                        break;
                    case "VCREDIT_UPI_ID":
                        value = SettingsCache.getInstance().getUpiId();
                        break;
                    case "VCREDIT_PAYMENT_LINK":
                        value = SettingsCache.getInstance().getPaymentLink();
                        break;
                    case "SETTING_ADD_CUSTOMER_BUTTON_VARIANT_USER":
                        value = String.valueOf(SettingsCache.getInstance().getAddCustomerButtonVariant());
                        break;
                    default:
                        value = "";
                        // Jumps to the next key, skipping the put and sendProperty below, so keys
                        // this switch does not know never appear in the result.
                        continue;
                }

                if(!TextUtils.isEmpty(key)) {
                    // The map entry keeps the full key, while sendProperty strips VCREDIT_ and may
                    // drop long names or values, so the two can differ.
                    valueMap.put(key, value);
                    sendProperty(key, value);
                }
            }
        }catch (Exception e) {
        }

        return valueMap;
    }

    private static String toIdentity(String id) {
        String identity = id;
        if(!TextUtils.isEmpty(id)) {
            identity = "id_"+ id.replace("@", "_");
        }
        return identity;
    }

    /**
     * Does nothing for an empty name or a null or empty map. Only String values are copied into
     * the Bundle and the Branch event, so other types are left out on this path even though
     * sendEventMap passes them to getClevertap().
     */
    private static void sendEventBundle(String eventName, Map<String, Object> eventParams) {
        try {
            if(TextUtils.isEmpty(eventName) || eventParams == null || eventParams.size() <= 0) {
                return;
            }

            BranchEvent event = new BranchEvent(eventName);
            final Bundle eventBundle = new Bundle();
            for(Map.Entry<String, Object> entry: eventParams.entrySet()) {
                if(entry.getValue() instanceof String) {
                    eventBundle.putString(entry.getKey(), (String)entry.getValue());
                    event.addCustomDataProperty(entry.getKey(), (String)entry.getValue());
                }
            }

            // The same Bundle goes to Firebase and getAppEvents(), and the Branch event carries
            // the same pairs, so all three loggers get identical data.
            VCreditApp.getInstance().getFirebaseAnalytics().logEvent(eventName, eventBundle);
            VCreditApp.getInstance().getAppEvents().logEvent(eventName, eventBundle);
            event.logEvent(VCreditApp.getAppContext());
        }catch (Exception e) {
        }
    }

    /**
     * collectSettings has already sent each setting through sendProperty; this then sends the
     * whole map to getClevertap() as one profile update.
     */
    public static void sendSettings() {
        final Map<String, Object> valueMap = collectSettings();
        updateUserProperties(valueMap);
    }

    /**
     * The label fills position 0 of the value list, so both paths record it as CLICK_VALUE and
     * drop it when empty.
     */
    public static void trackEventValue(String eventName, String label) {
        try{
            sendEventValues(eventName, label);
            sendClickEvent(eventName, label);
        }catch (Exception e) {
        }
    }

    /**
     * The map path keeps every value type, while the Bundle path keeps only String values.
     */
    public static void trackEventMap(String eventName, Map<String, Object> valueMap) {
        try{
            sendEventMap(eventName, valueMap);
            sendEventBundle(eventName, valueMap);
        }catch (Exception e) {
        }
    }

    /**
     * values are read by position: the first is CLICK_VALUE, then key, value pairs. sendClickEvent
     * keeps two pairs and sendEventValues keeps six.
     */
    public static void trackEventValues(String eventName, String ... values) {
        try{
            sendEventValues(eventName, values);
            sendClickEvent(eventName, values);
        }catch (Exception e) {
        }
    }

    /**
     * Removes every VCREDIT_ from the name. It sends only when the name is non-empty and under 24
     * characters and the value is non-empty and under 36 characters; otherwise nothing is sent.
     * For example, VCREDIT_CURRENCY_SYMBOL goes out as CURRENCY_SYMBOL (15 characters).
     * VCREDIT_COMPANY_VERIFIED_CONTACT becomes COMPANY_VERIFIED_CONTACT, exactly 24 characters,
     * and is skipped.
     */
    private static void sendProperty(String property, String value) {
        try{
            String parsedProp = !TextUtils.isEmpty(property) ? property.replace("VCREDIT_", "") : "";

            if(!TextUtils.isEmpty(parsedProp) && parsedProp.length() < 24
                    && !TextUtils.isEmpty(value) && value.length() < 36) {
                VCreditApp.getInstance().getFirebaseAnalytics().setUserProperty(parsedProp, value);
                Bundle bundle = new Bundle();
                bundle.putString(parsedProp, value);
                // The callback ignores the response, so the result of the Facebook user-property
                // update is never checked.
                AppEventsLogger.updateUserProperties(bundle, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {

                    }
                });
            }
        }catch (Exception e) {
        }
    }

    /**
     * Skips names that are empty or 40 characters or longer. Position 0 is stored as CLICK_VALUE,
     * and positions 2 and 4 are stored under the names at positions 1 and 3; anything after
     * position 4 is not sent on this path. Empty entries are skipped, so (v, CLICK_SOURCE, "")
     * sends only CLICK_VALUE=v.
     */
    private static void sendClickEvent(String eventName, String ... values) {
        try{
            if(TextUtils.isEmpty(eventName) || eventName.length() >= 40) {
                return;
            }

            BranchEvent event = new BranchEvent(eventName);
            final Bundle eventBundle = new Bundle();
            if(values != null && values.length > 0) {
                for(int i = 0; i < values.length; i++) {
                    if(TextUtils.isEmpty(values[i])) {
                        continue;
                    }

                    switch (i) {
                        case 0:
                            eventBundle.putString("CLICK_VALUE", values[i]);
                            event.addCustomDataProperty("CLICK_VALUE", values[i]);
                            break;
                        case 2:
                            eventBundle.putString(values[1], values[i]);
                            event.addCustomDataProperty(values[1], values[i]);
                            break;
                        case 4:
                            eventBundle.putString(values[3], values[i]);
                            event.addCustomDataProperty(values[3], values[i]);
                            break;
                    }
                }
            }

            VCreditApp.getInstance().getFirebaseAnalytics().logEvent(eventName, eventBundle);
            VCreditApp.getInstance().getAppEvents().logEvent(eventName, eventBundle);
            event.logEvent(VCreditApp.getAppContext());
        }catch (Exception e) {
        }
    }

    /**
     * Links the verified number to each client: a UXCam identity and country property, and a
     * getClevertap() login map whose Identity is toIdentity(verifiedNumber). It also sets Firebase
     * and Facebook properties through sendProperty, the Branch identity and the Facebook user ID.
     * All calls share one try block, so a failure in one skips every call after it.
     */
    public static void identifyUser(String verifiedNumber, String countryCode) {
        try{
            UXCam.setUserIdentity(verifiedNumber);
            UXCam.setUserProperty("VCREDIT_COMPANY_COUNTRY_CODE", countryCode);

            final Map<String, Object> valueMap = new HashMap<>();
            valueMap.put("VCREDIT_COMPANY_VERIFIED_CONTACT", verifiedNumber);
            valueMap.put("VCREDIT_COMPANY_COUNTRY_CODE", countryCode);
            // The version code goes into the login map as whatever getVersionCode returns, but is
            // turned into a String for sendProperty below.
            valueMap.put("VCREDIT_VERSION_CODE", ShareHelper.getVersionCode());
            valueMap.put("DEVICE_ID", DeviceUtils.getDeviceId2());
            valueMap.put("DEVICE_NAME", DeviceUtils.getDeviceName());
            valueMap.put("OS_VERSION", DeviceUtils.getOsVersion());
            valueMap.put("Identity", toIdentity(verifiedNumber));
            VCreditApp.getInstance().getClevertap().onUserLogin(valueMap);
            sendProperty("VCREDIT_VERSION_CODE", String.valueOf(ShareHelper.getVersionCode()));
            // After VCREDIT_ is removed this name is 24 characters long, so sendProperty drops it;
            // the number still reaches the other clients.
            sendProperty("VCREDIT_COMPANY_VERIFIED_CONTACT", verifiedNumber);
            sendProperty("VCREDIT_COMPANY_COUNTRY_CODE", countryCode);
            sendProperty("DEVICE_ID", DeviceUtils.getDeviceId2());
            sendProperty("DEVICE_NAME", DeviceUtils.getDeviceName());
            sendProperty("OS_VERSION", DeviceUtils.getOsVersion());
            VCreditApp.getInstance().getBranch().setIdentity(verifiedNumber);
            AppEventsLogger.setUserID(verifiedNumber);
        }catch (Exception e) {
        }
    }

    /**
     * Pushes a one-entry profile map with the raw value, then sends the value as a string
     * property; a null value becomes empty and is dropped by sendProperty. Keys are used as given,
     * so names such as Name pass through without any prefix handling.
     */
    public static void trackProperty(String key, Object value) {
        try{
            final Map<String, Object> profileUpdate = new HashMap<>();
            profileUpdate.put(key, value);
            updateUserProperties(profileUpdate);
            sendProperty(key, value != null ? value.toString() : "");

        }catch (Exception e) {
        }
    }

    /**
     * Used by sendSettings and trackProperty, so every profile update reaches getClevertap()
     * through this single call.
     */
    private static void updateUserProperties(Map<String, Object> profileUpdate) {
        try{

            VCreditApp.getInstance().getClevertap().pushProfile(profileUpdate);

        }catch (Exception e) {

        }
    }

    /**
     * With no values, sendEventValues pushes the bare event and sendClickEvent logs an empty
     * Bundle.
     */
    public static void trackSimpleEvent(String eventName) {
        try{
            sendEventValues(eventName);
            sendClickEvent(eventName);
        }catch (Exception e) {
        }
    }

    /**
     * Gives CLICK_VALUE=value and CLICK_SOURCE=source on both paths, each left out when empty.
     */
    public static void trackClick(String eventName, String value, String source) {
        try{
            sendEventValues(eventName, value, "CLICK_SOURCE", source);
            sendClickEvent(eventName, value, "CLICK_SOURCE", source);
        }catch (Exception e) {
        }
    }

    /**
     * Arguments are read by position, not by name. value becomes CLICK_VALUE, source is used as
     * the key for eventFilter1, and eventFilterVal1 is used as the key for eventFilter2.
     */
    public static void trackClickWithValues(
            String eventName
            , String value
            , String source
            , String eventFilter1
            , String eventFilterVal1
            , String eventFilter2) {
        try{
            sendEventValues(eventName, value, source, eventFilter1, eventFilterVal1, eventFilter2);
            sendClickEvent(eventName, value, source, eventFilter1, eventFilterVal1, eventFilter2);
        }catch (Exception e) {
        }
    }

    /**
     * Uses the same positional layout as sendClickEvent, but reads pairs up to position 12, which
     * is six key, value pairs after CLICK_VALUE. With no values the bare event is pushed; when
     * values are given but all are empty, the event is pushed with an empty map.
     */
    private static void sendEventValues(String eventName, String ... values) {
        try{
            if(TextUtils.isEmpty(eventName)) {
                return;
            }

            if(values != null && values.length > 0) {
                final Map<String, Object> valueMap = new HashMap<>();
                for(int i = 0; i < values.length; i++) {
                    if(TextUtils.isEmpty(values[i])) {
                        continue;
                    }

                    switch (i) {
                        case 0:
                            valueMap.put("CLICK_VALUE", values[i]);
                            break;
                        case 2:
                            valueMap.put(values[1], values[i]);
                            break;
                        case 4:
                            valueMap.put(values[3], values[i]);
                            break;
                        case 6:
                            valueMap.put(values[5], values[i]);
                            break;
                        case 8:
                            valueMap.put(values[7], values[i]);
                            break;
                        case 10:
                            valueMap.put(values[9], values[i]);
                            break;
                        case 12:
                            valueMap.put(values[11], values[i]);
                            break;
                    }
                }

                VCreditApp.getInstance().getClevertap().pushEvent(eventName, valueMap);
            }else {
                VCreditApp.getInstance().getClevertap().pushEvent(eventName);
            }
        }catch (Exception e) {
        }
    }

    /**
     * Passes the map on as given, with any value types, or pushes the bare event when the map is
     * null or empty.
     */
    private static void sendEventMap(String eventName, Map<String, Object> values) {
        try{
            if(TextUtils.isEmpty(eventName)) { return; }

            if(values != null && values.size() > 0) {
                VCreditApp.getInstance().getClevertap().pushEvent(eventName, values);
            }else {
                VCreditApp.getInstance().getClevertap().pushEvent(eventName);
            }
        }catch (Exception e) {
        }
    }
}
