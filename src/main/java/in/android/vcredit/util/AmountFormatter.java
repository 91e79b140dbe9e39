/*
 * Turns double amounts into display text, either as plain Strings or as SpannableStrings whose
 * decimal part is drawn smaller, plus helpers that round to a fixed number of places. Every
 * spannable wrapper calls buildSpannable, which rebuilds the shared en-IN NumberFormat from the
 * amount-decimals setting on each call and then strips trailing fractional zeros.
 * formatAmount(double, boolean) reuses that shared formatter, so its decimals follow whichever
 * setting the last buildSpannable call read.
 */
package in.android.vcredit.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import in.android.vcredit.b.SettingsCache;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class AmountFormatter {

    /**
     * Assigned in buildSpannable, which formatAmount(double, boolean) calls first when no
     * spannable call has set it up yet.
     */
    public static NumberFormat formatter;

    /**
     * Scales by 10^places, rounds half up to a long and scales back, e.g. roundTo(1.236, 2) gives
     * 123.6, then 124, then 1.24; scaled values beyond the long range saturate at Long.MAX_VALUE
     * or Long.MIN_VALUE.
     */
    public static double roundTo(double value, int places) {
        return Math.round(value * Math.pow(10, places)) / Math.pow(10, places);
    }

    public static SpannableString formatCurrency(double value) {
        return buildSpannable(value, true, false, true); // amount-currency
    }

    /**
     * Passing true as showSign suppresses the "- " prefix, so negatives print as their absolute
     * value.
     */
    public static SpannableString formatCurrencyUnsigned(double value) {
        return buildSpannable(value, true, true, true); // amount-currency
    }

    public static SpannableString formatNumber(double value) {
        return buildSpannable(value, false, true, true); // amount-number
    }

    public static double roundAmount(double value) {
        return roundTo(value, 5);
    }

    public static double round(double value) {
        return roundTo(value, 2);
    }

    /**
     * BigDecimal.valueOf goes through Double.toString and toPlainString drops any exponent, so
     * 1.0E7 prints as 10000000 and 12.0 keeps its ".0".
     */
    public static String toPlainString(double val, boolean round) {
        if (round) {
            int digits = SettingsCache.getInstance().getAmountDecimals();
            val = roundTo(val, digits);
        }
        return BigDecimal.valueOf(val).toPlainString();
    }

    public static String formatAmount(double val, boolean showSymbol) {
        double abs = Math.abs(val);
        if (formatter == null) buildSpannable(0, false, true, false); // sets the formatter up from the settings
        String result = formatter.format(abs);
        result = showSymbol ? SettingsCache.getInstance().getCurrencySymbol() + " " + result : result;
        // Values between -0.000001 and 0 print with no minus, the same threshold buildSpannable
        // uses.
        result = val < -0.000001 ? "- " + result : result;
        if (result.indexOf(".") >= 0) { // Remove trailing zeros after Decimal point/last digit. No need to remove zeros before decimal place like 10, 100, 1000.
            result = result.replaceAll("0*$", "").replaceAll("\\.$", "");
        }
        return result;
    }

    public static SpannableString formatSpanned(double val, boolean showSymbol) {
        return buildSpannable(val, showSymbol, true, true);
    }

    /**
     * The second argument decides the smaller-decimal span, not the symbol; the symbol is never
     * added here.
     */
    public static SpannableString formatSpannedNoSymbol(double val, boolean showSymbol) {
        return buildSpannable(val, false, true, showSymbol);
    }

    public static String formatAmount(double val) {
        return toPlainString(val, true);
    }

    private static SpannableString buildSpannable(double val, boolean showCurrencySymbol, boolean showSign, boolean showSmallerDecimals) {
        final SettingsCache settingsCache = SettingsCache.getInstance();
        boolean negative = val < -0.000001;
        val = Math.abs(val);

        // Recreated on each call so a changed decimal setting applies immediately; grouping is
        // off, so 1234567 prints without separators.
        formatter = NumberFormat.getNumberInstance(new Locale("en", "IN"));
        formatter.setGroupingUsed(false);
        int digits = settingsCache.getAmountDecimals();
        formatter.setMinimumFractionDigits(digits);
        formatter.setMaximumFractionDigits(digits);

        String result = formatter.format(val);
        result = showCurrencySymbol ? settingsCache.getCurrencySymbol() + " " + result : result;
        result = (negative && !showSign) ? "- " + result : result;

        if (result.indexOf(".") >= 0) { // Remove trailing zeros after Decimal point/last digit. No need to remove zeros before decimal place like 10, 100, 1000.
            result = result.replaceAll("0*$", "").replaceAll("\\.$", "");
        }

        SpannableString spannableString = new SpannableString(result);

        // With two decimals 12.50 is trimmed to 12.5 above, and the span then shrinks ".5" to 70%
        // size; values with no fractional part end with no point and get no span.
        if (showSmallerDecimals && result.contains(".")) {
            spannableString.setSpan(new RelativeSizeSpan(0.7f), result.indexOf("."), result.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }


}
