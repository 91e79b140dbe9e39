/*
 * Renders a balance report as one HTML string. The report has a row of summary cards with the net
 * balance beside them, then a table with one row per transaction. buildBalanceSummary computes the
 * balance and gets the received and given cards from SummaryHtml. It then appends the header from
 * balanceTableHeader and the rows from balanceRows, which calls balanceRow for each transaction in
 * list order. Party names come from the NameCache singleton, and free text passes through
 * escapeText before it enters the markup.
 */
package in.android.vcredit.ui.report.html;

import android.text.TextUtils;

import in.android.vcredit.constants.TransactionType;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.util.AmountFormatter;

import java.util.List;

public class BalanceReport {

    public static String buildBalanceSummary(double totalGiven, double totalReceived,
                                      double interestGiven, double interestReceived,
                                      List<Transaction> transactionList) {
        String summary = "";
        // The balance is received plus received interest, minus given and given interest. For
        // example, 1000 + 50 - 700 - 30 = 320. A positive result is labelled To Pay; zero or below
        // is labelled To Receive.
        double balance = totalReceived + interestReceived - totalGiven - interestGiven;
        summary += "<br/><br/><div style=\"display: flex; width:" +
                (100) + "%\">" +
                SummaryHtml.buildTotalReceivedCard(totalReceived, interestReceived) +
                SummaryHtml.buildTotalGivenCard(totalGiven, interestGiven) +
                "<div style=\"width:" + 150 + "px; flex: 1; padding: 20px;\">" +
                "<p style=\"color: #231F20; padding-left: 20px; font-weight: 500; " +
                "font-size: 24px;\">" +
                AmountFormatter.formatAmount(balance) + "</p>" +
                "<p style=\"color: #231F20; padding-left: 20px; font-weight: 500; " +
                "font-size: 20px;\">" + (balance > 0 ? "To Pay" : "To Receive") + "</p>" +
                "</div></div><br/><br/><table width=\"100%\">"
                + balanceTableHeader() + balanceRows(transactionList) + "</table>";

        return summary;
    }

    private static String balanceTableHeader() {
        String row = "";
        row += "<tr style=\"border-bottom\": 1px solid; \"border-color\": #000000;>";
        // Each width is a fixed multiple of 100/19 percent: 5.26… is one part, 15.78… three,
        // 10.52… two, 31.57… six and 21.05… four.
        row += "<th align=\"center\" width=\"" + 5.2631578947368425 + "%\"></th>";
        row += "<th align=\"left\" width=\"" + 15.789473684210526 + "%\">Party</th>";
        row += "<th align=\"left\" width=\"" + 10.526315789473685 + "%\">Transaction Type</th>";
        row += "<th align=\"left\" width='" + 31.57894736842105 + "%'>Note</th>";
        row += "<th align=\"right\" width=\"" + 21.05263157894737 + "%\">Given</th>";
        row += "<th align=\"right\" width=\"" + 21.05263157894737 + "%\">Received</th>";
        row += "</tr>";
        return row;
    }

    private static String balanceRows(List<Transaction> transactions) {

        String rows = "";

        // A null list throws here. Null elements are allowed and add nothing, because balanceRow
        // returns an empty string for them.
        for (Transaction transaction : transactions) {
            rows += balanceRow(transaction);
        }

        return rows;
    }

    private static String balanceRow(Transaction transaction) {

        String row = "";

        if (transaction != null) {
            // A row carries its amount in only one cell: give types fill Given and receive types
            // fill Received. A type outside these four leaves both cells empty.
            row += "<tr>" +
                    "<td><img src='" + SummaryHtml.getIconName(transaction.getType()) + "' style='height:15px'></img></td>" +
                    "<td align=\"left\">" + escapeText(NameCache.getInstance().getNameById(transaction.getPartyId())) + "</td>" +
                    "<td align=\"left\">" + TransactionType.fromValue(transaction.getType()).getName(false) + "</td>" +
                    "<td align=\"left\">" + escapeText(transaction.getDescription()) + "</td>" +
                    "<td align=\"right\">" +
                    ((transaction.getType() == TransactionType.GIVE_PAYMENT.getValue() ||
                            transaction.getType() == TransactionType.GIVE_CREDIT.getValue()) ?
                            "<img src='to_pay_white.svg' style='height:15px;vertical-align: top;'></img>" +
                                    AmountFormatter.formatAmount(transaction.getAmount())
                            : "") + "</td>" +
                    "<td align=\"right\">" +
                    ((transaction.getType() == TransactionType.RECEIVE_PAYMENT.getValue() ||
                            transaction.getType() == TransactionType.RECEIVE_CREDIT.getValue()) ?
                            "<img src='to_receive_white.svg' style='height:15px;vertical-align: top;'></img>" +
                                    AmountFormatter.formatAmount(transaction.getAmount())
                            : "") + "</td>";
        }
        return row;
    }

    private static String escapeText(Object value) {
        // String.valueOf turns null into the text null, so a missing name or note shows as that
        // word, encoded like any other text.
        return TextUtils.htmlEncode(String.valueOf(value));
    }


}
