/*
 * Loads all transactions off the main thread, then narrows them by a transaction-type toggle and a
 * text query through the ListViewModel base. Each load posts the list to items and reapplies the
 * filter, and loadItems sorts and filters that list. Two extra ints, set together by setSort, are
 * stored for the list screen to read back.
 */
package in.android.vcredit.ui.txn.list;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.AsyncTask;

import in.android.vcredit.R;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.ui.e.g.ListViewModel;

import java.util.List;

public class TransactionListViewModel extends ListViewModel<Transaction> {

    private int sortField, sortOrder;

    public TransactionListViewModel(Application application) {
        super(application);
        // The first load starts as soon as the view model is built; refreshTransactions repeats
        // it.
        loadTransactions();
        selectedSortOption = R.id.btnSortClear;
        badgeVisible.setValue(false);
    }

    @SuppressLint("StaticFieldLeak")
    private void loadTransactions(){
        AsyncTask<Void, Void, List<Transaction>> asyncTask = new AsyncTask<Void, Void, List<Transaction>>() {
            @Override
            protected List<Transaction> doInBackground(Void... voids) {
                return DatabaseHelper.getInstance().getAllTransactions();
            }

            @Override
            protected void onPostExecute(List<Transaction> transactions) {
                // onPostExecute runs on the main thread, so setValue is allowed here; applyFilter
                // then runs against the new items.
                items.setValue(transactions);
                applyFilter();
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected List<Transaction> loadItems(int filterOption) {
        int filterType = 0;
        Transaction transaction = new Transaction();
        // The list is sorted with mode 0 on every call, before filtering.
        transaction.sortTransactions(items.getValue(), 0);
        // Maps the selected toggle id to a type code and shows the filter badge for any of the
        // four. For example, btnCreditGiven gives 3, while any other id, including btnSortClear,
        // gives -1 with the badge hidden.
        switch (filterOption) {
            case R.id.btnPaymentReceived:
                filterType = 0;
                badgeVisible.setValue(true);
                break;

            case R.id.btnCreditReceived:
                filterType = 1;
                badgeVisible.setValue(true);
                break;

            case R.id.btnPaymentGiven:
                filterType = 2;
                badgeVisible.setValue(true);
                break;

            case R.id.btnCreditGiven:
                filterType = 3;
                badgeVisible.setValue(true);
                break;

            default:
                badgeVisible.setValue(false);
                filterType = -1;
                break;
        }
        return transaction.filterByType(items.getValue(), filterType);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getSortField() {
        return sortField;
    }

    public void setSort(int sortField, int sortOrder) {
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    public void refreshTransactions()
    {
        loadTransactions();
    }

    @Override
    protected boolean matchesQuery(Transaction item, String query) {
        // Party name and description match case-insensitively; the amount matches on its decimal
        // text, so an amount of 250.0 matches the query 25.
        return NameCache.getInstance().getNameById(item.getPartyId()).toLowerCase().contains(query.toLowerCase()) ||
                String.valueOf(item.getAmount()).contains(query.toLowerCase()) ||
                item.getDescription().toLowerCase().contains(query.toLowerCase());
    }
}
