/*
 * Computes amounts owed on outstanding transactions read through DatabaseHelper and publishes them
 * as LiveData. loadTotals groups the amounts by transaction.getPartyId() into totalsLiveData, and
 * loadTotal(type) sums one type's amounts into sumLiveData. Both read the database off the main
 * thread, then add up and publish on the main thread. Each run builds its result in a shared field
 * (totalsByType or pendingTotal), publishes it on completion and then resets it, so overlapping
 * runs of the same method add into one result. Failures post the exception text to errors.
 */
package in.android.vcredit.ui.e;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.a.Transaction;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.util.CrashReporter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TotalViewModel extends AndroidViewModel {

    protected MutableLiveData<String> messages;
    /**
     * Running sum for loadTotal; it is touched only on the main thread and reset to 0 after
     * publishing or on error.
     */
    private double pendingTotal = 0;
    /**
     * Per-key accumulator for loadTotals; a copy is published and this map is then cleared, so
     * observers never hold this instance.
     */
    protected Map<Integer, Double> totalsByType = new HashMap<>();
    protected MutableLiveData<String> errors;

    protected MutableLiveData<Map<Integer, Double>> totalsLiveData;
    protected MutableLiveData<Double> sumLiveData;

    public TotalViewModel(Application application) {
        super(application);

        messages = new MutableLiveData<>();
        errors = new MutableLiveData<>();

        totalsLiveData = new MutableLiveData<>();

        sumLiveData = new MutableLiveData<>();
        // Starts at 0.0 so observers receive a value before the first loadTotal finishes.
        sumLiveData.setValue(0.0);
    }


    @Override
    protected void onCleared() {
        super.onCleared();
    }


    /**
     * For each transaction, the amount is the first value of computeInterestNow plus getFee() when the
     * transaction is overdue, and 0.0 otherwise. Amounts are added up per transaction.getPartyId(). A
     * transaction that is not overdue still adds its key with a value of 0.0.
     */
    public void loadTotals() {
        // The database read runs on the computation scheduler, while onNext, onError and
        // onComplete all run on the main thread, so totalsByType is only changed from one thread.
        io.reactivex.Observable
                .fromCallable(() -> DatabaseHelper.getInstance()
                        .getOutstandingTransactions(Arrays.asList(3), true))
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .flatMap(io.reactivex.Observable::fromIterable)
                .map(transaction -> Pair.create(transaction.getPartyId(),
                        Transaction.isOverdue(transaction) ? Transaction.computeInterestNow(transaction).first + transaction.getFee() : 0.0))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Pair<Integer, Double>>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onNext(Pair<Integer, Double> typeTotalPair) {

                        Integer type = typeTotalPair.first;
                        Double total = typeTotalPair.second;

                        // Adds onto an existing key: amounts 100.0 and then 25.5 for the same key
                        // leave 125.5, and a transaction that is not overdue adds 0.0.
                        if (totalsByType.containsKey(type)) {
                            total += totalsByType.get(type);
                            totalsByType.put(type, total);

                        } else {
                            totalsByType.put(type, total);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the partial map is thrown away and nothing is posted to
                        // totalsLiveData.
                        CrashReporter.recordElement(e.getStackTrace()[0]);
                        totalsByType.clear();
                        errors.setValue(e.toString());
                    }

                    @Override
                    public void onComplete() {

                        // Publishes a copy before clearing, so the next run starts empty without
                        // emptying the map the observers received.
                        totalsLiveData.setValue(new HashMap<>(totalsByType));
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

    public void loadTotal(int type) {

        // Uses the same amount per transaction as loadTotals, but only for the given type, reads
        // on the io scheduler, and keeps a single sum instead of per-key totals.
        io.reactivex.Observable
                .fromCallable(() -> DatabaseHelper.getInstance().getTransactionsByTypesAndRate(
                        type,
                        Arrays.asList(3),
                        true
                ))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(io.reactivex.Observable::fromIterable)
                .map(transaction -> Transaction.isOverdue(transaction) ? Transaction.computeInterestNow(transaction).first + transaction.getFee() : 0.0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Double>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onNext(Double total) {

                        // A null amount counts as 0; amounts of 120.5, 0.0 and 30.0 give 150.5.
                        pendingTotal = pendingTotal + (total != null ? total : 0);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CrashReporter.recordElement(e.getStackTrace()[0]);
                        // The partial sum is dropped, and sumLiveData keeps whatever value it last
                        // held.
                        pendingTotal = 0;
                        errors.setValue(e.toString());
                    }

                    @Override
                    public void onComplete() {
                        // Publishes the sum, then resets it so the next call starts from 0.
                        sumLiveData.setValue(pendingTotal);
                        pendingTotal = 0;
                    }
                });
    }
}
