/*
 * Renders one party's ledger as an HTML string: a summary card block, then a table whose columns
 * depend on whether the party is enabled and whether interest is on in SettingsCache. buildLedger
 * picks the cards, ledgerTableHeader sizes the columns, and ledgerRows walks the transactions
 * through ledgerRow, which writes one row and updates running totals. Those totals live in static
 * fields shared by every call. ledgerRows must therefore reset them before the first ledgerRow,
 * and the total row can only be written after the loop. The header, each row and the total row
 * test the same two conditions, which keeps their cell counts aligned.
 */
package in.android.vcredit.ui.report.html;

import android.text.TextUtils;

import in.android.vcredit.R;
import in.android.vcredit.constants.TransactionType;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.a.Party;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.StringResources;

import java.util.List;

public class LedgerReport {

    /**
     * These are accumulators filled by ledgerRow and read by ledgerRows for the total row.
     * runningBalance also carries the balance from one row to the next. Being static, they keep
     * whatever the previous build left until ledgerRows resets them.
     */
    static double totalReceived = 0, totalGiven = 0, runningBalance = 0;
    static double totalPrincipal = 0, totalInterest = 0;

    public static String buildLedger(Party party, double principalDue, double interestDue, List<Transaction> transactionList) {

        double totalBalance = principalDue + interestDue;

        String summary = "";

        summary += "<br/><br/>";

        // The principal and interest cards appear only for an enabled party with a positive
        // balance. A null or disabled party, or a balance of zero or less, falls back to a single
        // balance card.
        if (party != null && party.isEnabled() && totalBalance > 0) {
            summary += "<div style=\"display: flex; width:" +
                    70 + "%\">" +
                    SummaryHtml.buildPrincipalInterestCard(principalDue, interestDue) +
                    SummaryHtml.buildInterestRateCard(party) +
                    "</div>";
        } else {
            summary += "<div style=\"display: flex; width:" +
                    30 + "%\">" +
                    SummaryHtml.buildBalanceCard(totalBalance) +
                    "</div>";
        }

        summary += "<br/><br/><table width=\"100%\">"
                + ledgerTableHeader(party) + ledgerRows(transactionList, party, totalBalance) + "</table>";

        return summary;
    }

    private static String ledgerTableHeader(Party party) {

        // Weights are relative column sizes, turned into percentages below. Date and Transaction
        // Type keep fixed weights 13 and 12, through the literals 1300 and 1200.
        double noteWeight =14, givenWeight = 20, principalWeight =0, interestWeight = 0,balanceDue = 10, receivedWeight = 10, statusWeight = 0;

        // Worked totals: for an enabled party 13 + 14 + 12 + 10 × 6 = 99, so Date gets 1300 / 99 ≈
        // 13.1%. With interest on and no enabled party the total is 13 + 14 + 12 + 20 + 10 + 10 +
        // 10 = 89. Otherwise Note grows to 24 and status drops to 0, again 89.
        if (party != null && party.isEnabled()) {
            givenWeight = principalWeight = interestWeight = statusWeight = 10;
        } else if (SettingsCache.getInstance().isInterestEnabled()) {
            statusWeight = 10;
        } else {
            noteWeight = 24;
        }

        double totalWeight = 13 + noteWeight + 12 + givenWeight + principalWeight + interestWeight + statusWeight + balanceDue + receivedWeight ;

        String row = "";
        row += "<tr>";
        row += "<th align=\"center\" width=\"" + (100) / totalWeight + "%\"></th>";
        row += "<th align=\"left\" width=\"" + (1300) / totalWeight + "%\">Date</th>";
        row += "<th align=\"left\" width=\"" + (1200) / totalWeight + "%\">Transaction Type</th>";
        row += "<th align=\"left\" width='" + (noteWeight * 100 / totalWeight) + "%'>Note</th>";
        row += "<th align=\"center\" width='" + (givenWeight * 100 / totalWeight) + "%'>Given</th>";

        if (party != null && party.isEnabled()) {
            row += "<th align=\"center\" width='" + (principalWeight * 100 / totalWeight) + "%'>Principal Remaining</th>";
            row += "<th align=\"center\" width=\"" + (interestWeight * 100 / totalWeight) + "%\">Interest Remaining</th>";
        }

        row += "<th align=\"center\" width='" + (receivedWeight * 100 / totalWeight) + "%'>Received</th>";

        row += "<th align=\"right\" width=\"" + (balanceDue * 100 / totalWeight) + "%\">Balance Due</th>";

        // Status is shown for an enabled party or when interest is on in settings. ledgerRows and
        // ledgerRow use this same test, so every row has the same number of cells.
        if ((party != null && party.isEnabled()) || SettingsCache.getInstance().isInterestEnabled()) {
            row += "<th align=\"right\" width=\"" + (statusWeight * 100 / totalWeight) + "%\">Status</th></tr>";
        } else {
            row += "</tr>";
        }

        return row;
    }

    private static String ledgerRows(List<Transaction> transactions, Party party, double totalBalance) {

        totalGiven = 0;
        totalReceived = 0;
        totalPrincipal = 0;
        totalInterest = 0;
        // The running balance starts from the total due and each row lowers or raises it, so the
        // first row prints the full due amount.
        runningBalance = totalBalance;
        String rows = "";
        // Row numbers start at 1 and advance for null transactions too, even though ledgerRow
        // writes nothing for them.
        int index = 1;

        for (Transaction transaction : transactions) {
            rows += ledgerRow(transaction, party, index);
            index++;
        }

        // Add total row if transaction list is there
        if (transactions.size() >= 1) {
            // The Total label spans four cells, covering the number, Date, Transaction Type and
            // Note columns. The Balance Due cell further on is left empty.
            rows += "<tr style=\"background-color: lightgrey\"><td align=\"right\" " +
                    "colspan='4'>Total</td><td align=\"center\" >" +
                    "<img src='to_pay_white.svg' style='height:15px;vertical-align: top;'></img>" +
                    AmountFormatter.formatAmount(totalGiven) + "</td>";

            if (party != null && party.isEnabled()) {
                rows += "<td align=\"center\" >" +
                        AmountFormatter.formatAmount(totalPrincipal) + "</td><td align=\"center\" >" +
                        AmountFormatter.formatAmount(totalInterest) + "</td>";
            }

            rows += "<td align=\"center\"><img src='to_receive_white.svg' style='height:15px;vertical-align: top;'></img>" +
                    AmountFormatter.formatAmount(totalReceived) + "</td>";

            rows += "<td></td>";

            if ((party != null && party.isEnabled()) || SettingsCache.getInstance().isInterestEnabled()) {
                rows += "<td align=\"right\" ></td></tr>";
            } else {
                rows += "</tr>";
            }
        }

        return rows;
    }

    private static String ledgerRow(Transaction transaction, Party party, int index) {

        String row = "";

        double interestRow = 0;

        if (transaction != null) {

            // Interest still outstanding on an overdue credit
            if (transaction.getType() == TransactionType.GIVE_CREDIT.getValue()) {
                // Interest counts only once a credit is overdue. It is then the fee plus the first
                // value returned by computeInterestNow; a credit that is not overdue contributes
                // 0.
                if (in.android.vcredit.a.Transaction.daysOverdue(transaction) > 0) {
                    interestRow = transaction.getFee() + in.android.vcredit.a.Transaction.computeInterestNow(transaction).first;
                } else {
                    interestRow = 0;
                }
            }

            // The type cell adds a rate suffix only for a credit given. For an enabled party the
            // rate must differ from party.getAmount(); otherwise it must be non-zero. The period
            // label comes from option_period, indexed by getInterestTimePeriod.
            row += "<tr>" +
                    "<td>" + index + "</td>" +
                    "<td align=\"left\">" + DateUtils.formatDate(transaction.getDate()) + "</td>" +
                    "<td align=\"left\">" + TransactionType.fromValue(transaction.getType()).getName(false) +
                    ((transaction.getType() == TransactionType.GIVE_CREDIT.getValue() &&
                            (party != null && party.isEnabled() ? transaction.getInterestRate() != party.getAmount()
                                    : transaction.getInterestRate() != 0)) ? " @ " + AmountFormatter.formatNumber(transaction.getInterestRate()) +
                            " %/ " + StringResources.getStringArray(R.array.option_period)[transaction.getInterestTimePeriod()] : "") +
                    "</td>" +
                    "<td align=\"left\">" + escapeText(transaction.getDescription()) + "</td>" +
                    "<td align=\"center\">" +
                    (transaction.getType() == TransactionType.GIVE_CREDIT.getValue() || transaction.getType() ==
                            TransactionType.GIVE_PAYMENT.getValue() ?
                            "<img src='to_pay_white.svg' style='height:15px;vertical-align: top;'></img>" +
                                    AmountFormatter.formatAmount(transaction.getAmount()) : "") + "</td>";

            // The principal and interest remaining cells exist only for an enabled party, matching
            // the header, and only credits given fill them.
            if (party != null && party.isEnabled()) {
                row += "<td align=\"center\">" +
                        (transaction.getType() == TransactionType.GIVE_CREDIT.getValue() ? AmountFormatter.formatAmount(transaction.getPrincipalDue()) : "") + "</td>" +
                        "<td align=\"center\">" +
                        (transaction.getType() == TransactionType.GIVE_CREDIT.getValue() ? AmountFormatter.formatAmount(interestRow) : "") + "</td>";
            }

            row += "<td align=\"center\">" +
                    ((transaction.getType() == TransactionType.RECEIVE_CREDIT.getValue() || transaction.getType() ==
                            TransactionType.RECEIVE_PAYMENT.getValue()) ?
                            "<img src='to_receive_white.svg' style='height:15px;vertical-align: top;'></img>" +
                                    AmountFormatter.formatAmount(transaction.getAmount()) : "") + "</td>";

            // The balance shown is the value before this row is applied; the update follows below.
            row += "<td align=\"right\">" + AmountFormatter.formatAmount(runningBalance) + "</td>";

            if ((party != null && party.isEnabled()) || SettingsCache.getInstance().isInterestEnabled()) {
                row += "<td align=\"right\">" + in.android.vcredit.a.Transaction.computeStatus(transaction).getLabel() + "</td></tr>";
            } else {
                row += "</tr>";
            }
            // Example: with a running balance of 500, a credit given of 300 carrying 20 interest
            // prints 500 and leaves 180 for the next row. A payment received of 100 then prints
            // 180 and leaves 280. Types outside the four give and receive kinds change no total.
            if (transaction.getType() == TransactionType.GIVE_CREDIT.getValue() || transaction.getType() == TransactionType.GIVE_PAYMENT.getValue()) {
                runningBalance = runningBalance - transaction.getAmount() - interestRow;
                if (transaction.getType() == TransactionType.GIVE_CREDIT.getValue()) {
                    totalPrincipal += transaction.getPrincipalDue();
                    totalInterest += interestRow;
                }
                totalGiven += transaction.getAmount();
            } else if (transaction.getType() == TransactionType.RECEIVE_PAYMENT.getValue() || transaction.getType() == TransactionType.RECEIVE_CREDIT.getValue()) {
                runningBalance += transaction.getAmount();
                totalReceived += transaction.getAmount();

            }

        }
        return row;
    }

    private static String escapeText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

}
