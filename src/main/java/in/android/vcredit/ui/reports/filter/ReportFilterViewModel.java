/*
 * Shared state for filtered report lists: the from and to dates as display text and as parsed Date
 * values, plus four totals that subclasses compute. Each date setter stores the text in LiveData,
 * parses it with DateUtils and then calls the subclass's refreshData, so every date change reloads
 * at once. Paid and receivable totals are also exposed as LiveData for observers, while received
 * and payable totals can only be read through getters.
 */
package in.android.vcredit.ui.reports.filter;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.R;
import in.android.vcredit.constants.TransactionType;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.StringResources;
import in.android.vcredit.ui.e.g.ListViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ReportFilterViewModel<T> extends ListViewModel<T> {

    /**
     * This field and the three totals below are plain values that subclasses set. Changing them
     * does not notify anyone; only paidTotalData and receivableTotalData do.
     */
    protected double paidTotal;

    protected double receivableTotal;

    protected double payableTotal;

    protected double receivedTotal;

    protected MutableLiveData<Double> paidTotalData = new MutableLiveData<>();

    protected MutableLiveData<Double> receivableTotalData = new MutableLiveData<>();

    protected MutableLiveData<String> fromDateText = new MutableLiveData<>();

    protected MutableLiveData<String> toDateText = new MutableLiveData<>();

    /**
     * Both are null until a setter runs, and each holds whatever DateUtils.parseDate returns for
     * the current text.
     */
    protected Date fromDate, toDate;

    public ReportFilterViewModel(Application application) {
        super(application);


    }

    /**
     * In single-date mode toDate is parsed from the same text, but toDateText is not touched.
     * refreshData runs after both dates are updated.
     */
    public void setFromDate(String dateText, boolean isSingleDate) {
        fromDateText.setValue(dateText);
        fromDate = DateUtils.parseDate(fromDateText.getValue());
        if (isSingleDate) {
            toDate = DateUtils.parseDate(fromDateText.getValue());
        }
        refreshData();
    }

    /**
     * Unlike setFromDate, this leaves fromDate as it is and only reparses toDate before
     * refreshing.
     */
    public void setToDate(String dateText) {
        toDateText.setValue(dateText);
        toDate = DateUtils.parseDate(toDateText.getValue());
        refreshData();
    }

    public double getReceivedTotal() {
        return receivedTotal;
    }

    public double getPayableTotal() {
        return payableTotal;
    }

    protected abstract void refreshData();

    public LiveData<String> getFromDateText() {
        return fromDateText;
    }

    /**
     * Always returns three entries in this order: all parties, to receive, to pay.
     */
    public List<String> getPartyOptions() {
        List<String> list = new ArrayList<>();
        list.add(StringResources.getString(R.string.all_parties));
        list.add(StringResources.getString(R.string.label_to_receive));
        list.add(StringResources.getString(R.string.label_to_pay));
        return list;
    }

    public LiveData<Double> getReceivableTotalData() {
        return receivableTotalData;
    }

    public double getReceivableTotal() {
        return receivableTotal;
    }

    public double getPaidTotal() {
        return paidTotal;
    }

    public LiveData<Double> getPaidTotalData() {
        return paidTotalData;
    }

    public LiveData<String> getToDateText() {
        return toDateText;
    }

    /**
     * The list comes entirely from TransactionType, with the flag deciding whether party options
     * are included.
     */
    public List<String> getFilterOptions(boolean hasPartyOptions) {
        return TransactionType.getOptionNames(hasPartyOptions);
    }
}
