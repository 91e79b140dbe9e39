/*
 * Computes the dashboard's headline pair and holds the home screen's small UI state as LiveData.
 * Construction sets both toggles to false and the screen index to the stored default home screen,
 * then starts loadTotals2. loadTotals2 sums interest for outstanding entries off the main thread
 * and publishes (positive total plus that interest, negative total) into totals. After a call to
 * toggleSheet or togglePanel, at most one of the two flags is true, because each closes the other.
 * Every setValue here needs the main thread, which the Rx chain's observeOn provides for the
 * asynchronous result.
 */
package in.android.vcredit.ui;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.a.Transaction;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.ui.e.TotalViewModel;

import java.util.Arrays;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class DashboardViewModel extends TotalViewModel {

    /**
     * Holds (totalAmount, balance); it has no value until the first load completes, so observers
     * are not called before then.
     */
    private MutableLiveData<Pair<Double, Double>> totals;
    private MutableLiveData<Integer> count;
    private MutableLiveData<Boolean> sheetOpen;
    private MutableLiveData<Boolean> panelOpen;
    private boolean selected = false;

    /**
     * pendingSum holds the interest summed by one load while it publishes and goes back to zero
     * in onComplete. totalAmount and balance hold the last published pair.
     */
    double pendingSum = 0, totalAmount = 0, balance = 0;

    public DashboardViewModel(Application application) {
        super(application);
        panelOpen = new MutableLiveData<>();
        sheetOpen = new MutableLiveData<>();
        totals = new MutableLiveData<>();
        count = new MutableLiveData<>();
        // toggleSheet and togglePanel unbox getValue(), so these initial false values keep them
        // from reading a null.
        sheetOpen.setValue(false);
        panelOpen.setValue(false);
        // The stored default decides which home page is selected at start; setCount changes it
        // later.
        count.setValue(AppPreferences.getInstance().getDefaultHomeScreen());
        loadTotals2();
    }

    public void setCount(int count) {

        this.count.setValue(count);
    }

    public void resetToggles() {

        sheetOpen.setValue(false);
        panelOpen.setValue(false);
    }

    public MutableLiveData<Pair<Double, Double>> getTotals() {
        return totals;
    }


    public MutableLiveData<Integer> getCount() {
        return count;
    }

    public LiveData<Boolean> getPayableSelected() {
        return sheetOpen;
    }

    public LiveData<Boolean> getReceivableSelected() {
        return panelOpen;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Adds up, for each outstanding entry of the listed type, interest computed now; the principal
     * is already in the parties' balances. Entries that are not overdue add 0. For example,
     * overdue entries with interest 10 and 5 give a pendingSum of 15, and a positive total of 1000
     * then publishes 1015 as the first value.
     */
    public void loadTotals2() {
        // The database query runs when subscribed, so subscribeOn moves it onto io.
        Observable.fromCallable(() -> DatabaseHelper.getInstance()
                                      .getOutstandingTransactions(Arrays.asList(3), true))
                  .subscribeOn(Schedulers.io())
                  .flatMap((Function<List<in.android.vcredit.db.model.Transaction>, Observable<in.android.vcredit.db.model.Transaction>>) Observable::fromIterable)
                  .observeOn(AndroidSchedulers.mainThread())
                  .map(transactionEntry -> Transaction.isOverdue(transactionEntry) ?
                      ((Double) Transaction.computeInterestNow(transactionEntry).first) : 0)
                  .subscribe(new Observer<Double>() {
                      // Each call creates its own Observer, so overlapping loads keep separate
                      // sums. With no outstanding entries the sum stays 0 and totals are just the
                      // two cached totals.
                      private double runSum = 0;

                      @Override
                      public void onSubscribe(Disposable d) {

                      }

                      @Override
                      public void onNext(Double sum) {

                          // Runs on the main thread, after observeOn, once per entry; entries that
                          // are not overdue arrive as 0.0.
                          runSum += sum;
                      }

                      @Override
                      public void onError(Throwable e) {

                          // Only the top stack frame is recorded, and totals keeps its previous
                          // value because onComplete does not run after an error.
                          CrashReporter.recordElement(e.getStackTrace()[0]);
                      }

                      @Override
                      public void onComplete() {

                          pendingSum = runSum;
                          // Interest is added only to the positive side; the negative total below
                          // is published exactly as cached.
                          totalAmount = NameCache.getInstance().getPositiveTotal() + pendingSum;
                          balance = NameCache.getInstance().getNegativeTotal();
                          // setValue is allowed here because observeOn put onComplete on the main
                          // thread.
                          totals.setValue(Pair.create(totalAmount, balance));
                          pendingSum = 0;
                      }
                  });
    }

    public void toggleSheet() {
        boolean open = sheetOpen.getValue();
        // Example: with sheet false and panel true, the sheet becomes true and the panel false.
        sheetOpen.setValue(!open);
        panelOpen.setValue(false);
    }

    public void togglePanel() {

        boolean open = panelOpen.getValue();
        panelOpen.setValue(!open);
        sheetOpen.setValue(false);
    }

    public void setSelected(boolean selected) {

        this.selected = selected;
    }
}
