/*
 * Loads the day book data: every transaction for the chosen date, with no party or type filter,
 * plus per-type totals. The constructor sets today as the from date and the default sort.
 * refreshData loads the list and totals, splits the totals into four figures and two summed
 * LiveData values, and then calls applyFilter for the search keyword. loadItems only sorts the
 * list that is already loaded, in place.
 */
package in.android.vcredit.ui.report.daybook;

import android.app.Application;

import in.android.vcredit.R;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.ui.reports.filter.ReportFilterViewModel;
import in.android.vcredit.util.DateUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class DayBookReportViewModel extends ReportFilterViewModel<Transaction> {

    public DayBookReportViewModel(Application application) {
        super(application);

        // Today becomes the from date; the to date is not set here, and refreshData passes toDate
        // as the base class holds it.
        setFromDate(DateUtils.formatDate(Calendar.getInstance().getTime()), true);
        setSearchKeyword("");

        // Starts in reverse chronological order with the badge hidden, which matches the default
        // branch of loadItems.
        setSortOption(R.id.btnTimeInReverseChronological);
        badgeVisible.setValue(false);
    }

    @Override
    protected List<Transaction> loadItems(int sortType) {
        // order codes passed on to TransactionModel.sortTransactions
        int orderBy;
        // Maps the sort button id to an order code; for example, btnAmount gives 1 and shows the
        // badge, while any other id gives 3 and hides it.
        switch (sortType) {
            case R.id.btnAmount:
                badgeVisible.setValue(true);
                orderBy = 1;
                break;
            case R.id.btnName:
                badgeVisible.setValue(true);
                orderBy = 2;
                break;
            case R.id.btnTime:
                badgeVisible.setValue(true);
                orderBy = 0;
                break;
            default:
                badgeVisible.setValue(false);
                orderBy = 3;
                break;
        }

        // Sorts the loaded list in place and returns that same list, with no new database query.
        new Transaction().sortTransactions(items.getValue(), orderBy);
        return items.getValue();
    }

    @Override
    protected void refreshData() {
        // Passing null and -1 means no type or party filter, so every transaction in the date
        // range is loaded.
        List<Transaction> transactions = DatabaseHelper.getInstance()
                .getFilteredTransactions(null, -1, fromDate, toDate);

        Map<Integer, Double> totals = DatabaseHelper.getInstance()
                .getTotalsByType(null, -1, fromDate, toDate);
        items.setValue(transactions);

        // totals are keyed by transaction type
        if (totals == null || totals.isEmpty()) {
            // With no totals, all four figures and both labels drop to zero.
            paidTotalData.setValue(0D);
            receivableTotalData.setValue(0D);
            paidTotal = payableTotal = receivedTotal = receivableTotal = 0d;
        } else {
            // Each key falls back to 0 when it is absent or null; for example, {1=50, 2=100} gives
            // payable 50 and paid 100, so the given label shows 100 and the received label shows
            // 50.
            paidTotal = totals.containsKey(2) && totals.get(2) != null
                    ? totals.get(2) : 0;
            receivedTotal = totals.containsKey(0) && totals.get(0) != null
                    ? totals.get(0) : 0;
            receivableTotal = totals.containsKey(3) && totals.get(3) != null
                    ? totals.get(3) : 0;
            payableTotal = totals.containsKey(1) && totals.get(1) != null
                    ? totals.get(1) : 0;

            paidTotalData.setValue(paidTotal + receivableTotal);
            receivableTotalData.setValue(receivedTotal + payableTotal);
        }

        // Runs last so the search keyword filters the newly loaded list.
        applyFilter();
    }

    @Override
    protected boolean matchesQuery(Transaction transaction, String searchKey) {
        // Matches when the key appears in the party name, the amount's String.valueOf text or the
        // description, with case ignored.
        return NameCache.getInstance()
                .getNameById(transaction.getPartyId())
                .toLowerCase()
                .contains(searchKey.toLowerCase())

                || String.valueOf(transaction.getAmount())
                .contains(searchKey.toLowerCase())

                || transaction.getDescription()
                .toLowerCase()
                .contains(searchKey.toLowerCase());
    }
}
