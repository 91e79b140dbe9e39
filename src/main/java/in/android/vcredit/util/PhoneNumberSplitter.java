package in.android.vcredit.util;

import android.text.TextUtils;
import android.util.Pair;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Splits a number given as digits with its country code in front, e.g. "919876543210", into the
 * country code and the national number.
 */
public class PhoneNumberSplitter {

    /**
     * Returns null for an empty number. A number whose country code cannot be read gives 0 as the
     * code and the digits unchanged.
     */
    public static Pair<Integer, String> split(String digits) {
        if (TextUtils.isEmpty(digits)) {
            return null;
        }
        try {
            Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse("+" + digits, null);
            return Pair.create(number.getCountryCode(), String.valueOf(number.getNationalNumber()));
        } catch (NumberParseException e) {
            return Pair.create(0, digits);
        }
    }
}
