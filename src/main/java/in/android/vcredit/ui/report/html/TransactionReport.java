/*
 * Renders a transaction report as an HTML string: received and given cards from SummaryHtml, then
 * a table of transactions in list order. Each transaction gives one data row, with the party name
 * from the NameCache singleton and the date from DateUtils. An optional grey note row follows when
 * the transaction has a description.
 */
package in.android.vcredit.ui.report.html;

import android.text.TextUtils;

import in.android.vcredit.constants.TransactionType;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;

import java.util.List;

public class TransactionReport {

    public static String buildTransactionSummary(double totalGiven, double totalReceived,
                                          double interestGiven, double interestReceived,
                                          List<Transaction> transactionList) {
        String summary = "";
        // There is no net balance block here, so the two cards share a flex row 60% wide.
        summary += "<br/><br/><div style=\"display: flex; width:" +
                (60) + "%\">" +
                SummaryHtml.buildTotalReceivedCard(totalReceived, interestReceived) +
                SummaryHtml.buildTotalGivenCard(totalGiven, interestGiven) +
                "</div><br/><br/><table width=\"100%\">"
                + transactionTableHeader() + transactionRows(transactionList) + "</table>";
        return summary;
    }

    private static String transactionTableHeader() {
        String row = "";
        row += "<tr>";
        // Widths are multiples of 100/19 percent: the icon column takes one part, Date three and
        // each other column four.
        row += "<th align=\"center\" width=\"" + 5.2631578947368425 + "%\"></th>";
        row += "<th align=\"left\" width=\"" + 21.05263157894737 + "%\">Party</th>";
        row += "<th align=\"left\" width='" + 15.789473684210526 + "%' >Date</th>";
        row += "<th align=\"left\" width=\"" + 21.05263157894737 + "%\">Transaction Type</th>";
        row += "<th align=\"right\" width=\"" + 21.05263157894737 + "%\">Given</th>";
        row += "<th align=\"right\" width=\"" + 21.05263157894737 + "%\">Received</th>";
        row += "</tr>";
        return row;
    }

    private static String transactionRows(List<Transaction> transactions) {

        String rows = "";

        // A null list throws here; null entries produce no output.
        for (Transaction transaction : transactions) {
            rows += transactionRow(transaction);
        }

        return rows;
    }

    private static String transactionRow(Transaction transaction) {

        String row = "";

        if (transaction != null) {
            // The transaction's direction picks the amount cell: give kinds fill Given and receive
            // kinds fill Received. Any other type leaves both blank.
            row += "<tr width=\"100%\">" +
                    "<td><img src='" + SummaryHtml.getIconName(transaction.getType()) + "' style='height:15px'></img></td>" +
                    "<td align=\"left\">" + escapeText(NameCache.getInstance().getNameById(transaction.getPartyId())) + "</td>" +
                    "<td align=\"left\">" + DateUtils.formatDate(transaction.getDate()) + "</td>" +
                    "<td align=\"left\">" + TransactionType.fromValue(transaction.getType()).getName(false) + "</td>" +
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

            String description = "";
            // TextUtils.isEmpty is true for null as well as empty text, so the note row appears
            // only for a non-empty description. The row leaves the icon column blank and spans the
            // other five.
            if (!TextUtils.isEmpty(transaction.getDescription())) {
                description += "<tr style=\"background-color: lightgrey\"" +
                        " width=\"100%\"><td align=\"left\" colspan='1'></td>" +
                        "<td align=\"left\" colspan='5' style=\"padding: 2px; font-size: 8px; color: #828282;\">" +
                        " Note : " + escapeText(transaction.getDescription()) + "</td></tr>";
            }
            row += description;
        }
        return row;
    }

    private static String escapeText(Object value) {
        // String.valueOf turns a null value into the text null before encoding.
        return TextUtils.htmlEncode(String.valueOf(value));
    }


}
