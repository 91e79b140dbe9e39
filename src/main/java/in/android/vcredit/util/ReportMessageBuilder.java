/*
 * Builds the fixed body text that accompanies a shared report or transaction, ending with the
 * referral link from AppPreferences.
 */
package in.android.vcredit.util;

import in.android.vcredit.f.AppPreferences;

public class ReportMessageBuilder {

    public static String getMessage(String fileName) {
        return buildMessage(fileName, false);
    }

    public static String buildMessage(String fileName, boolean isTransaction) {

        String msg = "Hi,\n\t";
        // The flag only swaps the noun between transaction and report; the rest of the text is
        // identical.
        if (isTransaction) {
            msg += "Please find the attached transaction";
        } else {
            msg += "Please find the attached report";
        }

        msg = msg + " generated from LedgerBook application.";
        msg = msg + "\n\nThanks & regards.";

        msg = msg + "\n\nSent via\n" + AppPreferences.getInstance().getReportReferralLink();
        return msg;
    }

}
