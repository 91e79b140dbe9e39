package in.android.vcredit.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {

    private Pattern mPattern;

    /**
     * Example: (5, 2) builds ^(\d{0,4}|\d{0,4}\.\d{0,1})$, since each count is reduced by one.
     */
    public DecimalInputFilter(int digitsBeforeDecimal, int digitsAfterDecimal) {
        StringBuilder patternBuilder = new StringBuilder();

        if (digitsAfterDecimal > 0) {
            patternBuilder = patternBuilder.append("^(\\d{0,").
                append(digitsBeforeDecimal - 1).
                append("}|\\d{0,").
                append(digitsBeforeDecimal - 1).
                append("}").
                append("\\.").
                append("\\d{0,").
                append(digitsAfterDecimal - 1).
                append("})$");
        } else {
            patternBuilder = patternBuilder.append("^(\\d{0,").
                append(digitsBeforeDecimal - 1).
                append("})$");
        }

        mPattern = Pattern.compile(patternBuilder.toString());
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The pattern is checked against dest, the field's text before this edit. Returning ""
        // drops the incoming text; null accepts it unchanged.
        Matcher matcher = mPattern.matcher(dest);

        if (!matcher.matches()) {
            return "";
        }
        return null;
    }

}
