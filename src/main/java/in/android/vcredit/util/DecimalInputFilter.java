/*
 * Restricts an editable field to unsigned decimal text with a bounded number of digits before and
 * after a single point. It does this by rejecting any edit whose resulting text fails a regex
 * compiled once in the constructor.
 */
package in.android.vcredit.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {

    private Pattern mPattern;

    /**
     * Example: (5, 2) builds ^(\d{0,5}|\d{0,5}\.\d{0,2})$.
     */
    public DecimalInputFilter(int digitsBeforeDecimal, int digitsAfterDecimal) {
        StringBuilder patternBuilder = new StringBuilder();

        // Both alternatives allow zero digits, so an empty field, "12." and ".5" all match; with
        // digitsAfterDecimal 0 the point itself is refused.
        if (digitsAfterDecimal > 0) {
            patternBuilder = patternBuilder.append("^(\\d{0,").
                append(digitsBeforeDecimal).
                append("}|\\d{0,").
                append(digitsBeforeDecimal).
                append("}").
                append("\\.").
                append("\\d{0,").
                append(digitsAfterDecimal).
                append("})$");
        } else {
            patternBuilder = patternBuilder.append("^(\\d{0,").
                append(digitsBeforeDecimal).
                append("})$");
        }

        mPattern = Pattern.compile(patternBuilder.toString());
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The pattern is checked against the field's text as it would be after this edit. Returning ""
        // drops the incoming text; null accepts it unchanged.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        Matcher matcher = mPattern.matcher(result);

        if (!matcher.matches()) {
            // For a deletion the source is already empty, so returning "" still lets it through
            // even if the shortened text fails the pattern.
            return "";
        }
        return null;
    }

}
