/*
 * Defines the four report kinds, each pairing a numeric id with icon, title and description
 * resource ids. fromId turns a stored id back into a constant, and getName gives either the
 * localized title or a fixed English name.
 */
package in.android.vcredit.constants;

import in.android.vcredit.R;
import in.android.vcredit.util.StringResources;

public enum ReportType {

    DAY_BOOK(1, R.drawable.ic_calender_blue,
            R.string.report_title_day_book, R.string.report_desc_day_book),
    PARTY_STATEMENT(4, R.drawable.ic_person,
            R.string.report_title_party_statement, R.string.report_desc_party_statement),
    ALL_PARTIES(3, R.drawable.ic_group,
            R.string.report_title_all_parties, R.string.report_desc_all_parties),
    ALL_TRANSACTIONS(2, R.drawable.ic_transactions_24px,
            R.string.report_title_all_transactions, R.string.report_desc_all_transactions);

    /**
     * nextIconRes is not a constructor argument: every constant gets the same next-arrow drawable.
     */
    int id, iconRes, nextIconRes, titleRes, descRes;

    ReportType(int id, int iconRes, int titleRes, int descRes) {
        this.id = id;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.descRes = descRes;
        nextIconRes = R.drawable.image_next;
    }

    /**
     * With localized true, the title resource is read through StringResources; otherwise a fixed
     * English label is chosen by id, e.g. id 3 gives "All Parties". Ids 1 to 4 are all covered, so
     * the empty-string branch is not reached by the four constants.
     */
    public String getName(boolean localized) {
        if (1 == this.id) {
            return localized ? StringResources.getString(titleRes) : "Day Book";
        } else if (3 == this.id) {
            return localized ? StringResources.getString(titleRes) : "All Parties";
        } else if (2 == this.id) {
            return localized ? StringResources.getString(titleRes) : "All Transactions";
        } else if (4 == this.id) {
            return localized ? StringResources.getString(titleRes) : "Party Statement";
        } else {
            return "";
        }
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getNextIconRes() {
        return nextIconRes;
    }

    public int getId() {
        return id;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Ids do not follow declaration order: 2 maps to ALL_TRANSACTIONS, which is declared last. An
     * unknown id returns null, so callers must check the result.
     */
    public static ReportType fromId(int id) {
        switch (id) {
            case 1:
                return DAY_BOOK;
            case 2:
                return ALL_TRANSACTIONS;
            case 3:
                return ALL_PARTIES;
            case 4:
                return PARTY_STATEMENT;
            default:
                return null;
        }
    }

    public int getDescRes() {
        return descRes;
    }
}
