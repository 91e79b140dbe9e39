package in.android.vcredit.ui.e;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.q;

import in.android.vcredit.a.Transaction;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.util.CrashReporter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TotalViewModel extends AndroidViewModel {

    protected q<String> messages;
    private double pendingTotal = 0;
    protected Map<Integer, Double> totalsByType = new HashMap<>();
    protected q<String> errors;

    protected q<Map<Integer, Double>> totalsLiveData;
    protected q<Double> sumLiveData;

    public TotalViewModel(Application application) {
        super(application);

        messages = new q<>();
        errors = new q<>();

        totalsLiveData = new q<>();

        sumLiveData = new q<>();
        // The sum starts at 0.0 so observers get a value before loadTotal finishes.
        sumLiveData.b(0.0);
    }


    @Override
    protected void onCleared() {
        super.onCleared();
    }


    /**
     * For each transaction, the amount is the first value of computeInterestNow plus p() when the
     * transaction is overdue, and 0.0 otherwise. Amounts are added up per transaction.j(). A
     * transaction that is not overdue still adds its key with a value of 0.0.
     */
    public void loadTotals() {
        d.b.b_2
                .a(DatabaseHelper.getInstance()
                        .getOutstandingTransactions(Arrays.asList(3), true))
                .b(d.b.j.b_2.a())
                .a(d.b.b_2::a)
                .b(transaction -> Pair.create(transaction.j(),
                        Transaction.isOverdue(transaction) ? Transaction.computeInterestNow(transaction).first + transaction.p() : 0.0))
                .a(AndroidSchedulers.mainThread())
                .a(new d.b.d_2<Pair<Integer, Double>>() {
                    @Override
                    public void a(d.b.f.b_2 d) {

                    }

                    @Override
                    public void a(Pair<Integer, Double> typeTotalPair) {

                        Integer type = typeTotalPair.first;
                        Double total = typeTotalPair.second;

                        // For example, the pairs (1, 10.0) and (1, 5.5) leave key 1 at 15.5.
                        if (totalsByType.containsKey(type)) {
                            total += totalsByType.get(type);
                            totalsByType.put(type, total);

                        } else {
                            totalsByType.put(type, total);
                        }

                    }

                    @Override
                    public void a(Throwable e) {
                        // Only the top stack frame is recorded.
                        CrashReporter.recordElement(e.getStackTrace()[0]);
                    }

                    @Override
                    public void a() {

                        // A copy is published so that clearing the accumulator does not empty the
                        // published map. Clearing it lets the next loadTotals start from nothing.
                        totalsLiveData.b(new HashMap<>(totalsByType));
                        totalsByType.clear();
                    }
                });
    }

    public LiveData<Double> getSumLiveData() {
        return sumLiveData;
    }

    public LiveData<Map<Integer, Double>> getTotalsLiveData() {
        return totalsLiveData;
    }


    public LiveData<String> getMessages() {
        return messages;
    }

    public LiveData<String> getErrors() {
        return errors;
    }

    /**
     * The amounts for one type are added into pendingTotal with the same overdue rule as
     * loadTotals. The sum is published and then reset to 0.
     */
    public void loadTotal(int type) {

        d.b.b_2
                .a(DatabaseHelper.getInstance().getTransactionsByTypesAndRate(
                        type,
                        Arrays.asList(3),
                        true
                ))
                .b(d.b.j.b_2.b())
                .a(d.b.b_2::a)
                .b(transaction -> Transaction.isOverdue(transaction) ? Transaction.computeInterestNow(transaction).first + transaction.p() : 0.0)
                .a(AndroidSchedulers.mainThread())
                .a(new d.b.d_2<Double>() {
                    @Override
                    public void a(d.b.f.b_2 d) {

                    }

                    @Override
                    public void a(Double total) {

                        // A null amount counts as 0.
                        pendingTotal = pendingTotal + (total != null ? total : 0);
                    }

                    @Override
                    public void a(Throwable e) {
                        CrashReporter.recordElement(e.getStackTrace()[0]);
                    }

                    @Override
                    public void a() {
                        sumLiveData.b(pendingTotal);
                        pendingTotal = 0;
                    }
                });
    }
}
