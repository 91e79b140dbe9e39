package in.android.vcredit.util.report;

import android.text.TextUtils;

import in.android.vcredit.util.DateUtils;
import in.android.vcredit.i.t.ShareHelper;

import java.util.Date;

/**
 * Helper for generating report file names.
 */
public class ReportFileNamer {

    /**
     * Returns a file name *without* extension for the given report type:
     *   - "<TypeName>_<firstDate>" when no last date is given
     *   - "<TypeName>_<firstDate>_to_<lastDate>" for a date range
     * Today's date stands in for an empty first date.
     */
    public static String reportFileName(int type, String firstDate, String lastDate) {
        String title = reportTitle(type);
        return buildFileName(title, firstDate, lastDate);
    }

    /**
     * The whole name is joined first and then passed once through ShareHelper.sanitizeFileName, so
     * the title and both formatted dates all go through it. An empty type name still gives a
     * leading "_", e.g. "_<date>".
     */
    public static String buildFileName(String typeName, String firstDate, String lastDate) {

        String startDate = new StringBuilder().append(typeName)
                .append("_")
                .append(TextUtils.isEmpty(firstDate) ?
                        DateUtils.formatForFileName(new Date()) :
                        DateUtils.formatForFileName(DateUtils.parseDate(firstDate))).toString();

        String endDate = "";
        // An empty or null last date gives a single-date name with no "_to_" part.
        if (!TextUtils.isEmpty(lastDate)) {
            endDate = "_to_" + DateUtils.formatForFileName(DateUtils.parseDate(lastDate));
        }

        String fileName = startDate + endDate;

        return ShareHelper.sanitizeFileName(fileName);
    }

    /**
     * Returns the title used in file names for a report type.
     * Unknown types give an empty string.
     */
    public static String reportTitle(int type) {
        // Unknown types give "", so buildFileName produces a name that starts with "_".
        String typeName = "";
        switch (type) {
            case 1:
                typeName += "Day_Book";
                break;
            case 2:
                typeName += "All_Transactions";
                break;
            case 3:
                typeName += "All_Parties";
                break;
            case 4:
                typeName += "Party_Statement";
                break;
        }

        return typeName;
    }
}
