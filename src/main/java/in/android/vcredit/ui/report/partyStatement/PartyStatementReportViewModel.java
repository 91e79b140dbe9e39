/*
 * Holds the selected party and loads that party's transactions and net balance for the current
 * date range. It also sums overdue interest plus fees in the background. The net balance is stored
 * in total and published through paidTotalData. The background sum is published through
 * sumLiveData when it completes. The activity feeds that sum back into addToTotal, so the
 * displayed balance becomes the net balance plus the sum. A party id of -1 means nothing is
 * selected, and in that case no queries run.
 */
package in.android.vcredit.ui.report.partyStatement;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.R;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.ui.reports.filter.ReportFilterViewModel;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DateUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PartyStatementReportViewModel extends ReportFilterViewModel<Transaction> {

    // -1 means no party selected
    private MutableLiveData<Integer> selectedPartyId = new MutableLiveData<>();

    /**
     * runningTotal collects per-transaction overdue amounts while a loadTotal stream runs, and is
     * reset to 0 when the stream ends. total keeps the net balance from the last refreshData and
     * is the base that addToTotal adds to.
     */
    private double runningTotal = 0, total = 0;

    public PartyStatementReportViewModel(Application application) {
        super(application);
        // The range runs from the date that DateUtils.getCalendar gives up to today.
        setFromDate(DateUtils.formatDate(DateUtils.getCalendar().getTime()), false);
        setToDate(DateUtils.formatDate(Calendar.getInstance().getTime()));
        // Set before any observer attaches, so readers see -1 rather than null.
        selectedPartyId.setValue(-1);
        setSearchKeyword("");
        setSortOption(R.id.btnTimeInReverseChronological);
        // The badge starts hidden, which matches the default reverse-chronological branch in
        // loadItems.
        badgeVisible.setValue(false);
    }

    public String getPartyName() {
        // With no selection this returns an empty string, so the PDF header prints an empty party
        // name.
        if (selectedPartyId.getValue() == null || selectedPartyId.getValue() == -1) {
            return "";
        }
        return NameCache.getInstance().getNameById(selectedPartyId.getValue());
    }

    @Override
    protected void refreshData() {
        // A null id is treated the same as -1, meaning nothing is selected.
        int partyId = selectedPartyId.getValue() != null ? selectedPartyId.getValue().intValue() : -1;
        if (partyId != -1) {
            List<Transaction> filteredTransactions = DatabaseHelper.getInstance().getFilteredTransactions(
                    null, partyId, fromDate, toDate);
            items.setValue(filteredTransactions);

            total = DatabaseHelper.getInstance().getNetBalance(null, partyId, fromDate, toDate);
            paidTotalData.setValue(total);

            // The sum arrives asynchronously. The balance therefore first shows the plain net
            // balance, and later shows the net balance plus the overdue sum.
            loadTotal(partyId);

            applyFilter();
        } else {
            // With no party selected, the list is emptied, the balance becomes 0 and no overdue
            // sum is started.
            items.setValue(new ArrayList<>());
            total = 0;
            paidTotalData.setValue(total);
        }
    }

    public double getTotal() {
        return total;
    }

    public List<String> getPartyNames() {
        return NameCache.getInstance().getNames();
    }

    public LiveData<Integer> getPartyIdLiveData() {
        return selectedPartyId;
    }

    @Override
    protected List<Transaction> loadItems(int sortOption) {
        // Sort type codes passed to Transaction.sortTransactions
        int sortType = 1;
        // Mapping: btnAmount gives sort type 1 with the badge shown, and btnName gives 2 with the
        // badge shown. btnTime gives 0 with the badge hidden, and any other id gives 3 with the
        // badge hidden. The list passed to the sort is the one returned.
        if (sortOption == R.id.btnAmount) {
            badgeVisible.setValue(true);
        } else if (sortOption == R.id.btnName) {
            badgeVisible.setValue(true);
            sortType = 2;
        } else if (sortOption == R.id.btnTime) {
            badgeVisible.setValue(false);
            sortType = 0;
        } else {
            badgeVisible.setValue(false);
            sortType = 3;
        }
        new Transaction().sortTransactions(items.getValue(), sortType);
        return items.getValue();
    }

    @Override
    public void loadTotal(int partyId) {
        // fromCallable runs the query on the io scheduler, like the later steps.
        Observable.fromCallable(() -> DatabaseHelper.getInstance().getFilteredTransactions(
                null, partyId, fromDate, toDate))
                .subscribeOn(Schedulers.io())
                .flatMap(Observable::fromIterable)
                .map(transaction -> in.android.vcredit.a.Transaction.isOverdue(transaction) ?
                        in.android.vcredit.a.Transaction.computeInterestNow(transaction).first + transaction.getFee() : 0.0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Double>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Double each) {
                        // Non-overdue transactions contribute 0. For example, overdue items worth
                        // 100 interest plus 10 fee and 50 interest plus 0 fee, plus one item that
                        // is not overdue, give a runningTotal of 160.
                        runningTotal += each != null ? each : 0;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error no sum is published and runningTotal starts again from 0.
                        CrashReporter.recordElement(e.getStackTrace()[0]);
                        runningTotal = 0;
                        errors.setValue(e.toString());
                    }

                    @Override
                    public void onComplete() {
                        // The sum is published only on completion. It is then reset so that the
                        // next loadTotal starts again from 0.
                        sumLiveData.setValue(runningTotal);
                        runningTotal = 0;
                    }
                });
    }


    public void selectParty(String partyName) {
        // The name comes from the same cache list the activity's adapter shows.
        int partyId = NameCache.getInstance().findByName(partyName).getPartyId();
        selectedPartyId.setValue(partyId);
        refreshData();
    }

    @Override
    protected boolean matchesQuery(Transaction transaction, String filter) {
        // Matches the query against the party name, the amount's string form or the description,
        // ignoring case. For example, an amount of 1500.0 matches the filter "150".
        return NameCache.getInstance().getNameById(transaction.getPartyId()).toLowerCase().contains
                (filter.toLowerCase())
                || String.valueOf(transaction.getAmount()).contains(filter.toLowerCase()) ||
                transaction.getDescription().toLowerCase().contains(filter.toLowerCase());
    }

    /**
     * With total 500 and sum 40 the balance shows 540.
     */
    public void addToTotal(double sum) {
        // Adds to the net balance that refreshData set, so a sum delivered again gives the same total.
        paidTotalData.setValue(total + sum);
    }
}
