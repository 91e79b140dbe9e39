/*
 * Builds SimpleDateFormat objects and pattern strings for storing and showing dates. Fixed getters
 * serve fixed storage patterns, while the display getters read SettingsCache.getDateFormat() and
 * choose a day-first or month-first variant. Most formatters are created once on first use, kept
 * in static fields and shared by every later caller; only the localized one is rebuilt on each
 * call. The cached formatters all use Locale.ENGLISH, so AM/PM markers stay in English whatever
 * the device language.
 */
package in.android.vcredit.util;

import in.android.vcredit.b.SettingsCache;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormatUtils {
    private static SimpleDateFormat dateTimeFormat;
    private static SimpleDateFormat isoDateFormat;
    private static SimpleDateFormat dashDateFormat;
    private static SimpleDateFormat dashDateFormatAlt;
    private static SimpleDateFormat slashDateTimeFormat;
    private static SimpleDateFormat slashDateFormat;
    private static SimpleDateFormat usDateFormat;
    private static SimpleDateFormat usDateTimeFormat;
    private static SimpleDateFormat localizedDateTimeFormat;

    /**
     * A new formatter is built on each call so the given locale applies: with "dd MMM yyyy, HH:mm"
     * the month is a short name in that locale and the hour runs from 00 to 23.
     */
    public static SimpleDateFormat getLocalizedDateTimeFormat(Locale locale) {
        localizedDateTimeFormat = new SimpleDateFormat(getLocalizedDateTimePattern(), locale);
        return localizedDateTimeFormat;
    }

    /**
     * Index 0 holds the day-first slash pattern and index 1 the month-first one.
     */
    public static String[] getDatePatterns() {
        String slashDate = getSlashDatePattern();
        String usDate = getUsDatePattern();
        return new String[]{slashDate, usDate};
    }

    public static SimpleDateFormat getDateTimeFormat() {
        if (dateTimeFormat == null) {
            // The instance is shared by every caller, so changing its time zone or leniency
            // changes it for all of them.
            dateTimeFormat = new SimpleDateFormat(getDateTimeFormatPattern(), Locale.ENGLISH);
        }
        return dateTimeFormat;
    }

    public static SimpleDateFormat getIsoDateFormat() {
        if (isoDateFormat == null) {
            isoDateFormat = new SimpleDateFormat(getIsoDatePattern(), Locale.ENGLISH);
        }
        return isoDateFormat;
    }

    public static SimpleDateFormat getDisplayDateFormat(){
        SimpleDateFormat df;
        SettingsCache instance = SettingsCache.getInstance();
        // Settings 0 and 2 give day-first dd/MM/yyyy, 1 and 3 give month-first MM/dd/yyyy; any
        // other value takes the default branch, which shares case 0.
        switch (instance.getDateFormat()) {
            default:
            case 0:
                df = createSlashDateFormat();
                break;
            case 1:
                df = createUsDateFormat();
                break;
            case 2:
                df = createSlashDateFormat();
                break;
            case 3:
                df = createUsDateFormat();
                break;
        }
        return df;
    }

    public static SimpleDateFormat getDisplayDashDateFormat() {
        SimpleDateFormat df;
        // Only setting 0 gives day-first dd-MM-yyyy; every other value goes through the separately
        // cached alternate, which is month-first.
        if(SettingsCache.getInstance().getDateFormat()==0) {
            df =createDashDateFormat();
        }else{
            df = createDashDateFormatAlt();
        }
        return df;
    }

    public static SimpleDateFormat getDisplayDateTimeFormat() {
        SimpleDateFormat df;
        SettingsCache instance = SettingsCache.getInstance();
        switch (instance.getDateFormat()) {
            default:
            case 0:
                df =createSlashDateTimeFormat();
                break;
            case 1:
                df =createUsDateTimeFormat();
                break;
            case 2:
                df =createSlashDateTimeFormat();
                break;
            case 3:
                df =createUsDateTimeFormat();
                break;
        }
        return df;
    }

    /**
     * Unlike getDisplayDateFormat, settings 2 and 3 append the 12-hour time, so 14:05 prints as
     * "02:05 PM" after the date.
     */
    public static SimpleDateFormat getDisplayDateFormatAlt() {
        SimpleDateFormat df;
        SettingsCache instance = SettingsCache.getInstance();
        switch (instance.getDateFormat()) {
            default:
            case 0:
                df = createSlashDateFormat();
                break;
            case 1:
                df = createUsDateFormat();
                break;
            case 2:
                df = createSlashDateTimeFormat();
                break;
            case 3:
                df = createUsDateTimeFormat();
                break;
        }
        return df;
    }


    public static String getDisplayDatePattern() {
        SettingsCache instance = SettingsCache.getInstance();
        switch (instance.getDateFormat()) {
            // Agrees with getDisplayDashDateFormat: only 0 is day-first, so day 5 of month 3 gives
            // "05-03-..." under 0 and "03-05-..." under any other value.
            case 0:
                return getDashDatePattern();
            default:
                return getDashUsDatePattern();
        }
    }

    private static SimpleDateFormat createDashDateFormat() {
        if (dashDateFormat == null) {
            // The pattern is fixed when the formatter is first built; this path is reached only
            // with setting 0, so it is always dd-MM-yyyy.
            dashDateFormat = new SimpleDateFormat(getDisplayDatePattern(), Locale.ENGLISH);
        }
        return dashDateFormat;
    }

    private static SimpleDateFormat createSlashDateFormat() {
        if (slashDateFormat == null) {
            slashDateFormat = new SimpleDateFormat(getSlashDatePattern(), Locale.ENGLISH);
        }
        return slashDateFormat;
    }

    private static SimpleDateFormat createSlashDateTimeFormat() {
        if (slashDateTimeFormat == null) {
            slashDateTimeFormat = new SimpleDateFormat(getSlashDateTimePattern(), Locale.ENGLISH);
        }
        return slashDateTimeFormat;
    }

    private static SimpleDateFormat createDashDateFormatAlt() {
        if (dashDateFormatAlt == null) {
            // Reached only when the setting is not 0, so the pattern captured at first build is
            // MM-dd-yyyy.
            dashDateFormatAlt = new SimpleDateFormat(getDisplayDatePattern(), Locale.ENGLISH);
        }
        return dashDateFormatAlt;
    }

    private static SimpleDateFormat createUsDateFormat() {
        if (usDateFormat == null) {
            usDateFormat = new SimpleDateFormat(getUsDatePattern(), Locale.ENGLISH);
        }
        return usDateFormat;
    }

    private static SimpleDateFormat createUsDateTimeFormat() {
        if (usDateTimeFormat == null) {
            usDateTimeFormat = new SimpleDateFormat(getUsDateTimePattern(), Locale.ENGLISH);
        }
        return usDateTimeFormat;
    }

    public static String getDateTimeFormatPattern() {
        // HH is the 24-hour clock and every field is zero-padded from largest to smallest, so
        // these strings sort as text in time order.
        return "yyyy-MM-dd HH:mm:ss";
    }

    public static String getIsoDatePattern() {
        return "yyyy-MM-dd";
    }

    private static String getDashDatePattern() {
        return "dd-MM-yyyy";
    }

    public static String getSlashDatePattern() {
        return "dd/MM/yyyy";
    }

    public static String getSlashDateTimePattern() {
        // hh is the 12-hour clock and aa the AM/PM marker, so 00:30 prints as "12:30 AM".
        return "dd/MM/yyyy hh:mm aa";
    }

    public static String getLocalizedDateTimePattern() {
        return "dd MMM yyyy, HH:mm";
    }

    private static String getDashUsDatePattern() {
        return "MM-dd-yyyy";
    }

    public static String getUsDatePattern() {
        return "MM/dd/yyyy";
    }

    public static String getUsDateTimePattern() {
        return "MM/dd/yyyy hh:mm aa";
    }
}
