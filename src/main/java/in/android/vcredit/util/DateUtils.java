/*
 * Formats and parses dates with SimpleDateFormat patterns supplied by DateFormatUtils, plus a few
 * patterns built here for short and ordinal display. Most formatting goes through formatWith and
 * all parsing through the three-argument parseDate; both are static synchronized, so their use of
 * a formatter is serialized, and both return null for null input or a failure instead of throwing.
 * Where a method takes or reads a locale, Hindi is the only one besides English that is honoured;
 * any other locale falls back to English month names.
 */
package in.android.vcredit.util;

import android.text.TextUtils;

import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.f.PermissionPrefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * 86,400,000 ms; because it is a long, daysOffset * millisPerDay is a long multiplication and
     * large offsets don't overflow int.
     */
    public static long millisPerDay = 24 * 60 * 60 * 1000;

    public static String getCurrentTimestamp() {
        return getDateStringOffset(0);
    }

    /**
     * Shifts the current time by whole 24-hour blocks, e.g. -1 gives this moment minus 86,400,000
     * ms, then formats it with the date-time pattern.
     */
    public static String getDateStringOffset(int daysOffset) {
        Date date = new Date();
        try {
            if (daysOffset != 0) date = new Date(date.getTime() + daysOffset * millisPerDay);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return formatWith(date, DateFormatUtils.getDateTimeFormat(), null);
    }

    public static Date parseDate(String dateTime) {
        return parseDate(dateTime, DateFormatUtils.getDisplayDateFormat());
    }

    public static String formatDate(Date d) {
        return formatWith(d, DateFormatUtils.getDisplayDateFormat(), null);
    }

    public static String formatForFileName(Date d) {
        return formatWith(d, DateFormatUtils.getDisplayDashDateFormat(), null);
    }

    public static String formatForDisplay(Date date) {
        return formatWith(date, DateFormatUtils.getDisplayDateTimeFormat(), null);
    }

    public static String formatDisplayDateAlt(Date date) {
        return formatWith(date, DateFormatUtils.getDisplayDateFormatAlt(), null);
    }

    /**
     * Dates in the current calendar year get a short day-and-month form, with hours, minutes and
     * AM/PM added when the date-format preference is 2 or 3; dates in any other year use the
     * alternate display pattern.
     */
    public static String formatDateForDisplay(Date date) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MILLISECOND);

        Calendar chkCalendar = Calendar.getInstance();

        chkCalendar.setTime(date);
        chkCalendar.set(Calendar.HOUR_OF_DAY, 0); //anything 0 - 23
        chkCalendar.clear(Calendar.MINUTE);
        chkCalendar.clear(Calendar.SECOND);
        chkCalendar.clear(Calendar.MILLISECOND);

        long msDiff = today.getTimeInMillis() - chkCalendar.getTimeInMillis();
        long daysDiff = TimeUnit.MILLISECONDS.toDays(msDiff);

        if (today.get(Calendar.YEAR) == chkCalendar.get(Calendar.YEAR)) {
            // The app locale string becomes a Locale; only a match with the Hindi constant keeps
            // it, everything else formats in English.
            Locale locale = new Locale(PermissionPrefs.getInstance().getAppLocale());

            int dateFormatPref = SettingsCache.getInstance().getDateFormat();

            if (locale.equals(AppConstants.Language.Hindi)) {
                if (dateFormatPref == 2 || dateFormatPref == 3) {
                    return new SimpleDateFormat("dd MMM hh:mm aa", locale).format(date);
                } else {
                    return new SimpleDateFormat("dd MMM", locale).format(date);
                }
            } else {
                if (dateFormatPref == 2 || dateFormatPref == 3) {
                    return new SimpleDateFormat("dd MMM hh:mm aa", Locale.ENGLISH).format(date);
                } else {
                    return new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(date);
                }
            }
        }

        return DateUtils.formatDisplayDateAlt(date);
    }

    public static Date parseDateTime(String dateTime) {
        return parseDate(dateTime, DateFormatUtils.getDateTimeFormat());
    }

    /**
     * Appends " 00:00:00" to the ISO date text, the start-of-day bound that pairs with formatDay's
     * " 23:59:59" end-of-day bound.
     */
    public static String formatStartOfDay(Date date) {
        return formatIsoWithSuffix(date, "00:00:00");
    }

    private static Date parseDate(String dateTime, SimpleDateFormat format) {
        return parseDate(dateTime, format, false);
    }

    /**
     * Serialized because SimpleDateFormat isn't thread-safe. Null or empty text and parse errors,
     * which are reported to CrashReporter, give null unless nowIfParseFail asks for the current
     * time; the two-argument overload always passes false.
     */
    private static synchronized Date parseDate(String dateTime, SimpleDateFormat format, boolean nowIfParseFail) {
        try {
            if (!TextUtils.isEmpty(dateTime) && format != null) {
                return format.parse(dateTime);
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
        return nowIfParseFail ? new Date() : null;
    }

    public static Date parseIsoDate(String iso) {
        return parseDate(iso, DateFormatUtils.getIsoDateFormat());
    }

    public static String formatDay(Date date) {
        return formatIsoWithSuffix(date, "23:59:59");
    }

    public static String formatTransactionDate(Date date, Locale locale) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return formatCalendar(calendar, locale);
    }

    public static String formatDateTime(Date d) {
        return formatWith(d, DateFormatUtils.getDateTimeFormat(), null);
    }

    public static String formatIsoWithSuffix(Date date, String timeSuffix) {
        return formatWith(date, DateFormatUtils.getIsoDateFormat(), timeSuffix);
    }

    public static String formatDate(Date date, Locale locale) {
        // Only the Hindi locale is passed through; any other locale gets the English localized
        // date-time pattern.
        if (locale.equals(AppConstants.Language.Hindi)) {
            return formatWith(date, DateFormatUtils.getLocalizedDateTimeFormat(locale), null);
        } else {
            return formatWith(date, DateFormatUtils.getLocalizedDateTimeFormat(Locale.ENGLISH), null);
        }
    }

    /**
     * Keeps today's year, month and time of day and moves only the day to the 1st.
     */
    public static Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar;
    }

    /**
     * Calendar months are zero-based, so month 0 is January; fields not set here keep the current
     * time.
     */
    public static String formatDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return formatWith(calendar.getTime(), DateFormatUtils.getDisplayDateFormat(), null);
    }

    /**
     * A null date or formatter gives null; a non-empty suffix is joined with one space, e.g. the
     * ISO date text plus " 23:59:59".
     */
    private static synchronized String formatWith(Date date, SimpleDateFormat formatter, String suffix) {
        if (date == null || formatter == null) {
            return null;
        }
        try {
            String text = formatter.format(date);
            return TextUtils.isEmpty(suffix) ? text : (text + " " + suffix);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String formatCalendar(Calendar calendar) {
        return formatCalendar(calendar, Locale.ENGLISH);
    }

    /**
     * The ordinal suffix is quoted into the pattern as literal text, so day 22 yields the pattern
     * d'nd' MMMM yyyy and prints 22nd followed by the full month name and year.
     */
    public static String formatCalendar(Calendar calendar, Locale locale) {
        String suffix = getOrdinalSuffix(calendar.get(Calendar.DATE));
        SimpleDateFormat dateFormat = null;

        if (locale.equals(AppConstants.Language.English) || locale.equals(AppConstants.Language.Hindi)) {
            dateFormat = new SimpleDateFormat("d'" + suffix + "' MMMM yyyy", locale);
        } else {
            dateFormat = new SimpleDateFormat("d'" + suffix + "' MMMM yyyy", Locale.ENGLISH);
        }

        return dateFormat.format(calendar.getTime());
    }

    /**
     * Days 11 to 13 take "th" before the last-digit rule applies, so 11 gives 11th rather than
     * 11st, while 21 gives st, 22 nd and 23 rd.
     */
    private static String getOrdinalSuffix(int day) {
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }
}
