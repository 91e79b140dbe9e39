/*
 * Renders a party list report as an HTML string. It shows cards for the amounts to receive and to
 * pay, a total party count, and a table grouped into To Receive and To Pay sections.
 * buildPartySummary passes each list's size to SummaryHtml. partyRows then writes a grey heading
 * row and one partyRow per party for each non-empty list, receive list first.
 */
package in.android.vcredit.ui.report.html;

import android.text.TextUtils;

import in.android.vcredit.db.model.Party;
import in.android.vcredit.util.AmountFormatter;

import java.util.List;

public class PartyReport {

    public static String buildPartySummary(Double toReceive, Double toPay, List<Party> toReceiveList, List<Party> toPayList) {

        String summary = "";
        // Both lists must be non-null, since their sizes are read directly. The count shown is the
        // sum of the two sizes, so a party present in both lists is counted twice.
        summary += "<br/><br/><div style=\"display: flex; width:100%\">" +
                SummaryHtml.buildToReceiveCard(toReceive,toReceiveList.size()) +
                SummaryHtml.buildToPayCard(toPay,toPayList.size()) +
                "<div style=\"width:" + 150 + "px; flex: 1; padding: 20px;\">" +
                "<p style=\"color: #231F20; padding-left: 20px; font-weight: 500; " +
                "font-size: 24px; align: right\">" +
                (toReceiveList.size()+toPayList.size())+ "</p>" +
                "<p style=\"color: #231F20; padding-left: 20px; font-weight: 500; " +
                "font-size: 20px; align: right\">" + "(Total Parties)" + "</p>" +
                "</div></div><br/><br/><table width=\"100%\">"
                + partyTableHeader() + partyRows(toReceiveList, toPayList) + "</table>";

        return summary;
    }

    private static String partyTableHeader() {
        // The weights add up to 100, so each width equals its weight: 25%, 25%, 20% and 30%.
        double totalWeight = 25 + 25 + 20 + 30;
        String row = "";
        row += "<tr>";
        row += "<th align=\"left\" width=\"" + (25 * 100 / totalWeight) + "%\">Party</th>";
        row += "<th align=\"left\" width='" + (25 * 100 / totalWeight) + "%' >Phone Number</th>";
        row += "<th align=\"left\" width=\"" + (20 * 100 / totalWeight) + "%\">Amount</th>";
        row += "<th align=\"left\" width=\"" + (30 * 100 / totalWeight) + "%\">Note</th>";
        row += "</tr>";
        return row;
    }

    private static String partyRows(List<Party> toReceiveList, List<Party> toPayList) {

        String rows = "";

        // An empty list writes neither its heading nor its trailing break, so two empty lists give
        // a table with only the header row.
        if (!toReceiveList.isEmpty()) {
            rows += "";
            rows += "<tr style=\"background-color: lightgrey\">" + "<td colspan='4'>To Receive</td>" + "</tr>";
            for (Party party : toReceiveList) {
                rows += partyRow(party);
            }
            rows += "<br/>";
        }

        if (!toPayList.isEmpty()) {
            rows += "<tr style=\"background-color: lightgrey\">" + "<td colspan='4'>To Pay</td>" + "</tr>";
            for (Party party : toPayList) {
                rows += partyRow(party);
            }
            rows += "<br/>";
        }
        return rows;
    }

    private static String partyRow(Party party) {
        String row = "";
        // A null party yields an empty string and is skipped. The Amount column shows the party's
        // credit limit.
        if (party != null) {
            row += "<tr>" +
                    "<td align=\"left\">" + escapeText(party.getName()) + "</td>" +
                    "<td align=\"left\">" + escapeText(party.getMobile()) + "</td>" +
                    "<td align=\"left\">" + AmountFormatter.formatAmount(party.getCreditLimit()) + "</td>" +
                    "<td align=\"left\">" + escapeText(party.getNote()) + "</td>" +
                    "</tr>";
        }
        return row;
    }

    /**
     * Null prints nothing. htmlEncode keeps names, phone numbers and notes from being read as
     * markup.
     */
    private static String escapeText(Object value) {
        return value == null ? "" : TextUtils.htmlEncode(String.valueOf(value));
    }

}
