package in.android.vcredit.ui.report.html;

import android.text.TextUtils;

import in.android.vcredit.R;
import in.android.vcredit.a.Party;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.TransactionType;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.StringResources;
import in.android.vcredit.util.print.PdfPrintHelper;

import java.util.Calendar;
import java.util.List;

/**
 * The shared pieces of every report page: the business header, the date line and the summary
 * cards. Cards are divs meant to sit side by side inside a flex container.
 */
public class SummaryHtml {

    /**
     * The business name, then its phone, email and address when they are set.
     */
    public static String buildHeader() {
        SettingsCache settings = SettingsCache.getInstance();
        String header = "<div class=\"header\">"
                + "<p class=\"company\">" + escapeText(settings.getCompanyName()) + "</p>";
        if (!TextUtils.isEmpty(settings.getCompanyMobile())) {
            header += "<p>Phone : " + escapeText(settings.getCompanyMobile()) + "</p>";
        }
        if (!TextUtils.isEmpty(settings.getCompanyEmail())) {
            header += "<p>Email : " + escapeText(settings.getCompanyEmail()) + "</p>";
        }
        if (!TextUtils.isEmpty(settings.getCompanyAddress())) {
            header += "<p>" + escapeText(settings.getCompanyAddress()) + "</p>";
        }
        return header + "</div>";
    }

    /**
     * A single date when toDate is empty, otherwise the range.
     */
    public static String buildCenteredTitle(String fromDate, String toDate) {
        if (TextUtils.isEmpty(toDate)) {
            return "<p align=\"center\">Date : " + escapeText(fromDate) + "</p>";
        }
        return "<p align=\"center\">From : " + escapeText(fromDate) + " To : " + escapeText(toDate) + "</p>";
    }

    public static String buildTotalReceivedCard(double payment, double credit) {
        return buildCard("receive", AmountFormatter.formatAmount(payment + credit), "Total Received",
                "Payment " + AmountFormatter.formatAmount(payment) + " | Credit " + AmountFormatter.formatAmount(credit));
    }

    public static String buildTotalGivenCard(double payment, double credit) {
        return buildCard("pay", AmountFormatter.formatAmount(payment + credit), "Total Given",
                "Payment " + AmountFormatter.formatAmount(payment) + " | Credit " + AmountFormatter.formatAmount(credit));
    }

    /**
     * Image file for a transaction type, relative to the report's base URL. Given types use the
     * "to pay" image and received types the "to receive" one.
     */
    public static String getIconName(int txnType) {
        if (txnType == TransactionType.GIVE_CREDIT.getValue() || txnType == TransactionType.GIVE_PAYMENT.getValue()) {
            return "to_pay.svg";
        }
        return "to_receive.svg";
    }

    public static String buildPrincipalInterestCard(double principal, double interest) {
        return buildCard(principal + interest < 0 ? "pay" : "receive", AmountFormatter.formatAmount(principal + interest),
                "Total Balance",
                "Principal " + AmountFormatter.formatAmount(principal) + " | Interest " + AmountFormatter.formatAmount(interest));
    }

    /**
     * The party's rate over its rate period, e.g. "2 % / Month".
     */
    public static String buildInterestRateCard(Party party) {
        String[] periods = StringResources.getStringArray(R.array.option_period);
        String period = party.getStatus() >= 0 && party.getStatus() < periods.length ? periods[party.getStatus()] : "";
        return buildCard("neutral", AmountFormatter.formatNumber(party.getAmount()) + " % / " + period,
                "Interest Rate", "");
    }

    /**
     * A balance below zero is to pay; zero or more is to receive.
     */
    public static String buildBalanceCard(double balance) {
        return buildCard(balance < 0 ? "pay" : "receive", AmountFormatter.formatAmount(Math.abs(balance)),
                balance < 0 ? "To Pay" : "To Receive", "");
    }

    public static String buildToReceiveCard(Double total, int count) {
        return buildCard("receive", AmountFormatter.formatAmount(total != null ? Math.abs(total) : 0),
                "To Receive", "(" + count + " Parties)");
    }

    public static String buildToPayCard(Double total, int count) {
        return buildCard("pay", AmountFormatter.formatAmount(total != null ? Math.abs(total) : 0),
                "To Pay", "(" + count + " Parties)");
    }

    /**
     * The whole statement page of one party over all its transactions, in the same layout as the
     * party statement report. The party's balance is the principal and interestSum the overdue
     * interest on top of it.
     */
    public static String buildPartyStatement(Party party, Double interestSum, List<Transaction> transactions) {
        String summaryHtml = buildHeader()
                + "<h2 align=\"center\"><u>Party Statement Report</u></h2>"
                + "<h3 align=\"center\">Party : " + escapeText(party.getName()) + "</h3>"
                + "<h3 align=\"center\">Generated on : " + DateUtils.formatDateTime(Calendar.getInstance().getTime()) + "</h3>"
                + LedgerReport.buildLedger(party, party.getBalance(), interestSum != null ? interestSum : 0, transactions);
        return "<html>" + "<head>" + PrintStyles.getStyleSheet() + "</head>" + "<body>"
                + PdfPrintHelper.wrapHtmlWithFooter(summaryHtml) + "</body>" + "</html>";
    }

    private static String buildCard(String styleClass, String amount, String label, String detail) {
        return "<div class=\"card " + styleClass + "\">"
                + "<p class=\"amount\">" + amount + "</p>"
                + "<p class=\"label\">" + label + "</p>"
                + (TextUtils.isEmpty(detail) ? "" : "<p class=\"detail\">" + detail + "</p>")
                + "</div>";
    }

    /**
     * Null gives an empty string, so an unset business field prints nothing.
     */
    private static String escapeText(Object value) {
        return value == null ? "" : TextUtils.htmlEncode(String.valueOf(value));
    }
}
