/*
 * Holds the filter state and data for the transaction report: a party and a transaction type,
 * added to the base class's date range, search keyword and sort option. Each filter change calls
 * refreshData. It turns the party name into an id, with -1 for none, and the type name into an
 * optional one-item list. It then loads the matching transactions and per-type totals from the
 * database, splits the totals into four figures and two summed LiveData values, and finally calls
 * applyFilter. loadItems only sorts the list that is already loaded, in place.
 */
package in.android.vcredit.ui.report.allTransactions;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.R;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.constants.TransactionType;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.ui.reports.filter.ReportFilterViewModel;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.StringResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class AllTransactionsReportViewModel extends ReportFilterViewModel<Transaction> {

    /**
     * Filter texts as shown in the dropdowns; both start at the All text.
     */
    private MutableLiveData<String> transactionTypeFilter = new MutableLiveData<>();
    private MutableLiveData<String> partyFilter = new MutableLiveData<>();

    public AllTransactionsReportViewModel(Application application) {
        super(application);

        // The from date comes from DateUtils.getCalendar and the to date is today.
        setFromDate(DateUtils.formatDate(DateUtils.getCalendar().getTime()), false);
        setToDate(DateUtils.formatDate(Calendar.getInstance().getTime()));
        partyFilter.setValue(StringResources.getString(R.string.all));
        transactionTypeFilter.setValue(StringResources.getString(R.string.all));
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
        // Maps the sort button id to an order code; for example, btnName gives 2 and shows the
        // badge, while any other id, including the reverse chronological one, gives 3 and hides
        // it.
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

    /**
     * A name other than All or empty must be one NameCache can find, because refreshData reads the
     * party id straight from the result of findByName.
     */
    public void setParty(String partyName) {
        partyFilter.setValue(partyName);
        refreshData();
    }

    public void setTransactionType(String transactionTypeName) {
        transactionTypeFilter.setValue(transactionTypeName);
        refreshData();
    }

    @Override
    protected void refreshData() {

        int partyId;
        // An empty or All value, compared ignoring case, becomes party id -1, the same value the
        // day book passes for every party.
        if (TextUtils.isEmpty(partyFilter.getValue())
                || partyFilter.getValue().equalsIgnoreCase(StringResources.getString(R.string.all)))
            partyId = -1;
        else
            partyId = NameCache.getInstance().findByName(partyFilter.getValue()).getPartyId();

        List<Integer> transactionTypeList = null;
        // A result of -1 leaves the list null, the same value the day book passes to the queries
        // for every type.
        int transactionType = TransactionType.valueOfName(transactionTypeFilter.getValue());
        if (transactionType != -1) transactionTypeList = Arrays.asList(transactionType);

        List<Transaction> transactions = DatabaseHelper.getInstance()
                .getFilteredTransactions(transactionTypeList, partyId, fromDate, toDate);
        items.setValue(transactions);

        // Totals use the same type, party and date arguments as the list, so the figures describe
        // the rows shown.
        Map<Integer, Double> totals = DatabaseHelper.getInstance()
                .getTotalsByType(transactionTypeList, partyId, fromDate, toDate);
        items.setValue(transactions);

        // totals are keyed by transaction type
        if (totals == null || totals.isEmpty()) {
            // With no totals, all four figures and both labels drop to zero.
            paidTotalData.setValue(0D);
            receivableTotalData.setValue(0D);
            paidTotal = payableTotal = receivedTotal = receivableTotal = 0d;
        } else {
            // Each key falls back to 0 when it is absent or null; for example, {2=500, 3=200,
            // 0=300} gives paid 500, receivable 200, received 300 and payable 0, so the given
            // label shows 700 and the received label shows 300.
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
        // description, with case ignored; an amount of 1500.0 matches "500" but not "1,500".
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

    /**
     * Builds a new list on each call, with All first and then every name held in NameCache.
     */
    public List<String> getPartyNames() {
        List<String> parties = new ArrayList<>();

        parties.add(StringResources.getString(R.string.all));
        parties.addAll(NameCache.getInstance().getNames());

        return parties;
    }

    public LiveData<String> getParty() {
        return partyFilter;
    }

    public LiveData<String> getTransactionType() {
        return transactionTypeFilter;
    }
}
