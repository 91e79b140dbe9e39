/*
 * Lists the settings-screen entries, each with an id, icon, title and description resources, an
 * on/off toggle flag and optional choice labels. getValue reads current state from SettingsCache
 * or PermissionPrefs and turns it into an index into those labels. The static helpers convert a
 * chosen label back into a stored number or language code. Several option arrays are built through
 * StringResources when the enum class initializes, so resource lookup must work at that point.
 */
package in.android.vcredit.constants;

import in.android.vcredit.R;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.util.DateFormatUtils;
import in.android.vcredit.util.StringResources;

public enum  SettingType {

    APP_LANGUAGE(4, R.drawable.ic_language, R.string.setting_app_language,
            R.string.desc_app_language, false, AppConstants.languageNames),
    INTEREST_CALCULATION(10, R.drawable.ic_percentage, R.string.setting_interest_calculation,
            R.string.desc_interest_calculation, true, null),
    TURN_ON_SUPPLIER_FLOW(3, R.drawable.ic_receive_credit, R.string.setting_turn_on_supplier_flow,
            R.string.desc_turn_on_supplier_flow, false, StringResources.getStringArray(R.array.option_supplier_flow)),
    PASS_CODE_FINGERPRINT(2, R.drawable.ic_fingerprint_blue, R.string.setting_passcode,
            R.string.desc_passcode, true, null),
    /**
     * MY_CURRENCY is the only constant that uses the seven-argument constructor, and the only one
     * with dependent set to true.
     */
    MY_CURRENCY(6, R.drawable.ic_attach_money, R.string.setting_my_currency,
            R.string.desc_my_currency, false, Country.getCurrencyLabels().toArray(new String[]{}), true),
    PAYMENT_REMINDER(1, R.drawable.ic_reminder, R.string.setting_payment_reminder,
            R.string.desc_payment_reminder, true, null),
    IMPORT_CONTACTS(9, R.drawable.ic_contacts, R.string.setting_import_contacts,
            R.string.desc_import_contacts, true, null),
    DATE_FORMAT(5, R.drawable.ic_calender_blue, R.string.setting_date_format,
            R.string.desc_date_format, false, DateFormatUtils.getDatePatterns()),
    DECIMAL_PLACES(7, R.drawable.ic_decimal, R.string.setting_decimal_places,
            R.string.desc_decimal_places, false, AppConstants.digits),
    BACKUP(12, R.drawable.ic_backup, R.string.label_setting_backup,
            R.string.label_last_backup_at, true, null),
    AUTOMATIC_TRANSACTION_SMS(8, R.drawable.ic_messenger_blue, R.string.setting_automatic_transaction_sms,
            R.string.desc_automatic_transaction_sms, false, StringResources.getStringArray(R.array.option_supplier_flow)),
    LINK_PAYMENT_WITH_CREDIT(11, R.drawable.ic_swap_horiz_blue, R.string.setting_link_payment_with_credit,
            R.string.desc_link_payment_with_credit, false, StringResources.getStringArray(R.array.option_supplier_flow));


    /**
     * getValue and getOptions switch on id, not on ordinal, and declaration order differs from id
     * order.
     */
    int id, iconRes, nextIconRes, titleRes, descRes;
    boolean toggleable, dependent;
    /**
     * options is null for the toggleable entries, and getOptions may replace the array.
     */
    String[] options;

    /**
     * Delegates with dependent set to false.
     */
    SettingType(int id, int iconRes, int titleRes, int descRes, boolean toggleable, String[] options) {
        this(id, iconRes, titleRes, descRes, toggleable, options, false);
    }

    SettingType(int id, int iconRes, int titleRes, int descRes,
                boolean toggleable, String[] options, boolean dependent) {
        this.id = id;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.nextIconRes = R.drawable.image_next;
        this.toggleable = toggleable;
        this.options = options;
        this.dependent = dependent;
    }

    public int getDescRes() {
        return descRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getNextIconRes() {
        return nextIconRes;
    }

    /**
     * For ids 3, 11 and 8, the array is read from resources again on every call and written back
     * into the shared field, so the labels reflect the strings current at the call. Other entries
     * return the array built at class initialization, or null for toggleable ones.
     */
    public String[] getOptions() {
        if (id == TURN_ON_SUPPLIER_FLOW.getId() ||
                id == LINK_PAYMENT_WITH_CREDIT.getId() ||
                id == AUTOMATIC_TRANSACTION_SMS.getId()) {
            options = StringResources.getStringArray(R.array.option_supplier_flow);
        }
        return this.options;
    }

    /**
     * The pattern is compared case-insensitively with the slash and US patterns, and the flag adds
     * 2. Slash gives 0 or 2, US gives 1 or 3, e.g. the US pattern with true gives 3. Any other
     * pattern gives 0, the same as slash without the flag. These numbers match the encoding read
     * back in getValue case 5 (1 and 3 mean the second pattern) and in isTimeShown (2 and 3 mean
     * time is shown).
     */
    public static int toLockModeValue(String pattern, boolean withFingerprint) {
        if (DateFormatUtils.getSlashDatePattern().equalsIgnoreCase(pattern)) {
            return withFingerprint ? 2 : 0;
        } else if(DateFormatUtils.getUsDatePattern().equalsIgnoreCase(pattern)) {
            return withFingerprint ? 3 : 1;
        }
        return 0;
    }

    /**
     * Returns 1 only when option equals the localized "yes" string, ignoring case. Any other text,
     * including null, gives 0, because equalsIgnoreCase returns false for null.
     */
    public static int toYesNoValue(String option) {
        if(StringResources.getString(R.string.yes).equalsIgnoreCase(option)) {
            return 1;
        }
        return 0;
    }

    /**
     * Checks the eleven language display names in turn and returns the matching code, or an empty
     * string when none match. name must not be null, since equals is called on it.
     */
    public static String getLanguageName(String name) {

        if (name.equals(AppConstants.Language.English.getName())) {
            return AppConstants.Language.English.getCode();

        } else if (name.equals(AppConstants.Language.Hindi.getName())) {
            return AppConstants.Language.Hindi.getCode();

        } else if (name.equals(AppConstants.Language.Hinglish.getName())) {
            return AppConstants.Language.Hinglish.getCode();

        } else if (name.equals(AppConstants.Language.Telgu.getName())) {
            return AppConstants.Language.Telgu.getCode();

        } else if (name.equals(AppConstants.Language.Tamil.getName())) {
            return AppConstants.Language.Tamil.getCode();

        } else if (name.equals(AppConstants.Language.Kannada.getName())) {
            return AppConstants.Language.Kannada.getCode();

        } else if (name.equals(AppConstants.Language.Malayalam.getName())) {
            return AppConstants.Language.Malayalam.getCode();

        } else if (name.equals(AppConstants.Language.Marathi.getName())) {
            return AppConstants.Language.Marathi.getCode();

        } else if (name.equals(AppConstants.Language.Bangla.getName())) {
            return AppConstants.Language.Bangla.getCode();

        } else if (name.equals(AppConstants.Language.Gujarati.getName())) {
            return AppConstants.Language.Gujarati.getCode();

        } else if (name.equals(AppConstants.Language.Urdu.getName())) {
            return AppConstants.Language.Urdu.getCode();
        }
        return "";
    }

    public boolean isToggleable() {
        return toggleable;
    }

    public int getId() {
        return id;
    }

    public boolean isDependent() {
        return this.dependent;
    }

    /**
     * The result does not depend on which constant it is called on: it reads the global date
     * format value and is true only for 2 or 3.
     */
    public boolean isTimeShown() {
        int format = SettingsCache.getInstance().getDateFormat();
        return format == 3 || format == 2;
    }

    /**
     * Flag settings give 1 or 0, language gives the language index, and date format gives the
     * pattern index. Ids with no case (1, 2, 6, 9, 10, 12) give 0.
     */
    public int getValue() {
        switch (id) {

            case 3:
                return SettingsCache.getInstance().isSupplierModeEnabled() ? 1 : 0;
            case 4:
                PermissionPrefs permissionPrefs = PermissionPrefs.getInstance();
                // The stored locale is looked up by name, and its index selects the entry in the
                // language options.
                return AppConstants.Language.findByName(permissionPrefs.getAppLocale()).getIndex();
            case 5:
                // 1 and 3 stand for the second date pattern
                int dateFormat = SettingsCache.getInstance().getDateFormat();
                return (dateFormat != 0 && dateFormat != 2) ? 1 : 0;
            case 7:
                // The decimal count itself is returned as the value, unlike the flag cases, which
                // are reduced to 1 or 0.
                return SettingsCache.getInstance().getAmountDecimals();
            case 8:
                return SettingsCache.getInstance().isAutoTransactionSmsEnabled() ? 1 : 0;
            case 11:
                return SettingsCache.getInstance().isPaymentLinkWithCredit() ? 1 : 0;

            default:
                return 0;
        }
    }

    public int getTitleRes() {
        return titleRes;
    }
}
