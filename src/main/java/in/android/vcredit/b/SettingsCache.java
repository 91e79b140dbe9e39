/*
 * Serves app settings from a string-to-string map loaded by RecordConverter.getSettingsMap(). The
 * map is held by one static instance, which the synchronized getInstance() creates on first use
 * and reloads whenever the map has been set to null. Each getter reads one fixed key and turns the
 * text into a typed value with its own default: flags count as true only for the exact string "1",
 * small numeric choices must be a single digit, and paired values come back as a Pair only when
 * both halves are non-empty. reset() and clearInstance() discard the map so later reads see
 * freshly loaded data, and save() writes a key and value into the loaded map.
 */
package in.android.vcredit.b;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import in.android.vcredit.d.RecordConverter;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DateUtils;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SettingsCache {

    private Map<String,String> settings = null;

    private static SettingsCache instance= null;

    public static synchronized SettingsCache getInstance() {
        if (instance==null) {
            instance = new SettingsCache();
            instance.load();
        }else  if(instance.settings==null)
                    instance.load();

        return instance;
    }

    private void load() {
        settings = RecordConverter.getSettingsMap();
    }

       /**
        * Only a one-character digit is accepted, so "3" gives 3 while "10", "" or a missing key
        * keep the default of 2; an exception is reported through CrashReporter and the default
        * returned.
        */
       public int getAmountDecimals() {

        int decimals = 2;
        try {
            String decimalStr = settings.get("VCREDIT_AMOUNT_DECIMAL_NUMBER");
            if (!TextUtils.isEmpty(decimalStr) && decimalStr.length()==1 && Character.isDigit(decimalStr.charAt(0))) {
                decimals = Integer.parseInt(decimalStr);
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return decimals;
    }

    /**
     * The map is cleared only when non-empty, but load() runs either way and replaces the field,
     * so a new map is read unless load() throws, which is only logged.
     */
    public void reset() {
        try {
            if (settings!=null) {
                if (settings.size() > 0) {
                    settings.clear();
                    settings = null;
                }
            }
            load();
        }catch (Exception e) {
            Log.i("SettingsCache",e.toString());
        }
    }

    public String getCurrencySymbol() {

        String currencySymbol;
        currencySymbol = settings.get("VCREDIT_CURRENCY_SYMBOL");
        return currencySymbol;
    }

    /**
     * Follows the same single-digit rule as getAmountDecimals(), falling back to 0 for a missing,
     * longer or non-digit value or on an exception.
     */
    public int getDateFormat() {
        int dateFormat;



        try {
            String dateFormatStr = settings.get("VCREDIT_CURRENT_DATE_FORMAT");
            if (!TextUtils.isEmpty(dateFormatStr) && dateFormatStr.length()==1 && Character.isDigit(dateFormatStr.charAt(0))) {
                dateFormat = Integer.parseInt(dateFormatStr);
            } else {
                dateFormat = 0;
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            dateFormat = 0;
        }
        return dateFormat;
    }

    public String getUpiId() {

        String upiId;
            upiId = settings.get("VCREDIT_UPI_ID");
        if (!TextUtils.isEmpty(upiId)) {
            return upiId;
        }
        return "";
    }

    /**
     * Reads through getInstance() rather than the field, so a map that was set to null is loaded
     * first. The stored country code must equal "91" exactly, and a missing code gives false.
     */
    public boolean isIndiaCountry() {
        return "91".equalsIgnoreCase(getInstance().getCompanyCountryCode());
    }

    public boolean isPaymentLinkWithCredit() {
        String allowWithCredit = settings.get("VCREDIT_LINK_PAYMENT_WITH_CREDIT");

        return !TextUtils.isEmpty(allowWithCredit) && allowWithCredit.equals("1");
    }

    /**
     * True when a complete account number and IFSC pair exists or a UPI id is set, so either one
     * alone is enough.
     */
    public boolean hasBankDetails() {
        Pair<String, String> bankAccount = getBankAccount();

        String upiId = settings.get("VCREDIT_UPI_ID");
        return bankAccount != null || !TextUtils.isEmpty(upiId);
    }

    public boolean isSupplierModeEnabled() {
        boolean enabled;
        String smsOnCreatingCustomer = settings.get("VCREDIT_SUPPLIER_MODE_ENABLED");
        enabled = !TextUtils.isEmpty(smsOnCreatingCustomer) && smsOnCreatingCustomer.equals("1");
        return enabled;
    }

    public boolean isAutoTransactionSmsEnabled() {

        boolean enabled;
        String enabledStr = settings.get("VCREDIT_AUTO_TRANSACTION_SMS_ENABLED");
        enabled = !TextUtils.isEmpty(enabledStr) && enabledStr.equals("1");
        return enabled;
    }

    public void save(Setting setting) {
        try {
            settings.put(setting.getKey(), setting.getValue());
        }catch (Exception e) {
            Log.i("SettingsCache",e.toString());
        }
    }

    /**
     * A missing or empty value gives -1; a non-numeric value is not caught here and reaches the
     * caller as a NumberFormatException.
     */
    public int getAddCustomerButtonVariant() {
        String variant;

        int buttonVariant=-1;
        variant = settings.get("SETTING_ADD_CUSTOMER_BUTTON_VARIANT_USER");
        if (!TextUtils.isEmpty(variant)) {
            buttonVariant = Integer.parseInt(variant);
        }
        return buttonVariant;
    }

    /**
     * The try block guards only the map read, so a missing key still returns null; "0" is returned
     * only when that read throws.
     */
    public String getAppRating() {
        String appRating ;
        try {
            appRating = settings.get("VCREDIT_APP_RATING");
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            appRating = "0";
        }
        return appRating;
    }

    public String getStartDate() {
        String startDate;
            startDate = settings.get("VCREDIT_START_DATE");
        if (!TextUtils.isEmpty(startDate)) {
            return startDate;
        }
        return  "";
    }

    public Pair<String, String> getBankAccount() {
        String bankAccount;
        bankAccount = settings.get("VCREDIT_BANK_ACCOUNT_NUMBER");
        String ifscCode;
        ifscCode = settings.get("VCREDIT_IFSC_CODE");
        if (!TextUtils.isEmpty(bankAccount) && !TextUtils.isEmpty(ifscCode)) {
            return new Pair<>(bankAccount, ifscCode);
        } else {
            return null;
        }
    }

    public String getCompanyAddress() {
            return settings.get("VCREDIT_COMPANY_ADDRESS");
    }

    public String getCompanyCountry() {
            return settings.get("VCREDIT_COMPANY_COUNTRY");
    }

    public String getCompanyCountryCode() {
            return settings.get("VCREDIT_COMPANY_COUNTRY_CODE");
    }

    public String getCompanyEmail() {
            return settings.get("VCREDIT_COMPANY_EMAIL");
    }

    public String getCompanyId() {
        String companyId;
        try {
            companyId = settings.get("VCREDIT_COMPANY_ID");
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            companyId = "";
        }
        return companyId;
    }

    /**
     * Integer.valueOf parses the text without a guard, so -1 stands only for a missing or empty
     * value.
     */
    public int getCompanyLogoId() {
        int logoId;
        String logoIdStr = settings.get("VCREDIT_COMPANY_LOGO_ID");
        if (!TextUtils.isEmpty(logoIdStr)) {
            logoId = Integer.valueOf(logoIdStr);
        } else {
            logoId = -1;
        }
        return logoId;
    }

    public String getCompanyMobile() {
            return settings.get("VCREDIT_COMPANY_MOBILE");
    }

    public String getCompanyName() {
            return settings.get("VCREDIT_COMPANY_NAME");
    }

    public String getCompanyVerifiedContact() {
            return settings.get("VCREDIT_COMPANY_VERIFIED_CONTACT");
    }

    /**
     * Any value that is not a single digit, including a missing one, is replaced by "1".
     */
    public String getPaymentReminderOption() {
        String option;
            option = settings.get("VCREDIT_SETTING_DEFAULT_PAYMENT_REMINDER_OPTION");
        if (TextUtils.isEmpty(option) || option.length() != 1 || !Character.isDigit(option.charAt(0))) {
            option = "1";
        }
        return option;
    }

    public boolean isInterestEnabled() {
        String enabled = settings.get("VCREDIT_INTEREST_ENABLED");
        return enabled != null && enabled.equals("1");
    }

    /**
     * Both factor and period must be present; otherwise null is returned rather than a partial
     * pair.
     */
    public Pair<String, String> getInterestChargeAfter() {
        String factor = settings.get("VCREDIT_INTEREST_CHARGE_AFTER_FACTOR");
        String period = settings.get("VCREDIT_INTEREST_CHARGE_AFTER_PERIOD");
        if (!TextUtils.isEmpty(factor) && !TextUtils.isEmpty(period)) {
            return new Pair<>(factor, period);
        }
        return null;
    }

    public Pair<String, String> getInterestRate() {
        String rate = settings.get("VCREDIT_INTEREST_RATE");
        String period = settings.get("VCREDIT_INTEREST_TIME_PERIOD");
        if (!TextUtils.isEmpty(rate) && !TextUtils.isEmpty(period)) {
            return new Pair<>(rate, period);
        }
        return null;
    }

    /**
     * Returns null when the key is missing or DateUtils.parseDateTime throws; a parse failure is
     * also reported to CrashReporter.
     */
    public Date getLastBackupTime() {
        String timeStr = settings.get("VCREDIT_LAST_BACKUP_TIME");
        Date time = null;
        try {
            if (!TextUtils.isEmpty(timeStr)) {
                time = DateUtils.parseDateTime(timeStr);
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return time;
    }

    /**
     * Defaults to 10 when unset and parses a set value in base 10 without catching a format error.
     */
    public int getPaymentReminderTxnCount() {
        int count = 10;
        String countStr = settings.get("VCREDIT_PAYMENT_REMINDER_NO_OF_TXN");
        if (!TextUtils.isEmpty(countStr)) {
            count = Integer.parseInt(countStr, 10);
        }
        return count;
    }

    /**
     * Counts whole days between the stored start time and now, truncated by TimeUnit.DAYS.convert,
     * so a start 36 hours ago gives 1. A missing start date or any exception, including a parse
     * failure, gives -1, and such exceptions are not reported.
     */
    public int getDaysSinceStart() {
        String startDateStr;
        try {
            startDateStr = settings.get("VCREDIT_START_DATE");
            if (!TextUtils.isEmpty(startDateStr)) {
            if (!TextUtils.isEmpty(startDateStr)) {
                Date startDate = DateUtils.parseDateTime(startDateStr);
                Date now = new Date();
                long differenceMillis = now.getTime() - startDate.getTime();
                int daysSinceStart = (int) TimeUnit.DAYS.convert(differenceMillis, TimeUnit.MILLISECONDS);
                return daysSinceStart;
            }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    public boolean isPasscodeEnabled() {
        String enabledStr = settings.get("VCREDIT_PASSCODE_ENABLED");
        return enabledStr != null && enabledStr.equals("1");
    }

    public String getPaymentLink() {
        String link;
        link = settings.get("VCREDIT_PAYMENT_LINK");
        if (!TextUtils.isEmpty(link)) {
            return link;
        }
        return "";
    }

    /**
     * Integer.parseInt throws on a missing key as well as on bad text, so both cases record a
     * crash report and return the default of 5.
     */
    public int getPaymentReminderDays() {
        int days;
        try {
            days = Integer.parseInt(settings.get("VCREDIT_PAYMENTREMINDERDAYS"));
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            days = 5;
        }
        return days;
    }

    public boolean isPaymentReminderEnabled() {
        String enabled = settings.get("VCREDIT_PAYMENT_REMINDER_ENABLED");
        return enabled != null && enabled.equals("1");
    }

    /**
     * A non-empty custom message from the settings wins and is returned trimmed. Otherwise the
     * message comes from the JSON stored in AppPreferences, whose "default_message" object is
     * indexed by the app locale from PermissionPrefs. Bad JSON or a missing language gives the
     * fixed English sentence, and an empty preference leaves the result as "".
     */
    public String getPaymentReminderMessage() {
        JSONObject object;
        String message = "";
        try {
            String customMessage = settings.get("VCREDIT_SETTING_CUSTOM_PAYMENT_REMINDER_MESSAGE");
            if (!TextUtils.isEmpty(customMessage)) {
                message = customMessage.trim();
                return message.trim();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        try {
            String messages = AppPreferences.getInstance().getPaymentReminderMessage();
            if (!TextUtils.isEmpty(messages)) {
                object = new JSONObject(messages);
                String languageCode = PermissionPrefs.getInstance().getAppLocale();
                message = object.getJSONObject("default_message").getString(languageCode);
            }
        } catch (Exception e) {
            message =  "This is a friendly reminder that you have to pay <balance amount> to me as of <today date>.";
        }
    return message;
    }

    /**
     * Although this is an instance method, it clears the shared static instance and its map, so
     * the next getInstance() call builds and loads a new cache.
     */
    public void clearInstance() {
        if(instance!=null){
            if(instance.settings!=null){
                instance.settings.clear();
                instance.settings =null ;
            }
            instance = null;
        }
    }
}
