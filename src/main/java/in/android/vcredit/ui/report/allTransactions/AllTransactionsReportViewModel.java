package in.android.vcredit.ui.report.allTransactions;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.R;
import in.android.vcredit.cache.PartyCache;
import in.android.vcredit.constants.TransactionTypes;
import in.android.vcredit.data.DbManager;
import in.android.vcredit.data.model.TransactionModel;
import in.android.vcredit.ui.common.base.BaseReportViewModel;
import in.android.vcredit.util.DateUtil;
import in.android.vcredit.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Loads transactions and per-type totals for the chosen dates, party and transaction type.
 */
public class AllTransactionsReportViewModel extends BaseReportViewModel<TransactionModel> {

    private MutableLiveData<String> transactionTypeFilter = new MutableLiveData<>();
    private MutableLiveData<String> partyFilter = new MutableLiveData<>();

    public AllTransactionsReportViewModel(Application application) {
        super(application);

        setStartDate(DateUtil.formatDate(DateUtil.getReportStartCalendar().getTime()), false);
        setEndDate(DateUtil.formatDate(Calendar.getInstance().getTime()));
        // Both filters get the All text before search and sort are set. Anything reading them
        // afterwards finds a value rather than the null that a new MutableLiveData holds.
        partyFilter.setValue(ResourceUtil.getString(R.string.all));
        transactionTypeFilter.setValue(ResourceUtil.getString(R.string.all));
        setSearch("");

        setSortType(R.id.btnTimeInReverseChronological);
        amount.setValue(false);
    }

    @Override
    protected List<TransactionModel> sortItems(int sortType) {
        // order codes passed on to TransactionModel.sortTransactions
        int orderBy;
        // Any id other than amount, name or time falls to order code 3, including the
        // reverse-chronological default set in the constructor.
        switch (sortType) {
            case R.id.btnAmount:
                amount.setValue(true);
                orderBy = 1;
                break;
            case R.id.btnName:
                amount.setValue(true);
                orderBy = 2;
                break;
            case R.id.btnTime:
                amount.setValue(false);
                orderBy = 0;
                break;
            default:
                amount.setValue(false);
                orderBy = 3;
                break;
        }

        // The same list is returned, so its order is whatever sortTransactions leaves in it.
        new TransactionModel().sortTransactions(itemList.getValue(), orderBy);
        return itemList.getValue();
    }

    public void setParty(String partyName) {
        partyFilter.setValue(partyName);
        loadData();
    }

    public void setTransactionType(String transactionTypeName) {
        transactionTypeFilter.setValue(transactionTypeName);
        loadData();
    }

    @Override
    protected void loadData() {

        // -1 stands for the All choice and is also used when the filter is empty. Name matching
        // against All ignores case.
        int partyId;
        if (TextUtils.isEmpty(partyFilter.getValue())
                || partyFilter.getValue().equalsIgnoreCase(ResourceUtil.getString(R.string.all)))
            partyId = -1;
        else
            partyId = PartyCache.getInstance().getPartyByName(partyFilter.getValue()).getId();

        // When getTypeFromName gives -1 the list stays null, and no single type is passed to
        // either query.
        List<Integer> transactionTypeList = null;
        int transactionType = TransactionTypes.getTypeFromName(transactionTypeFilter.getValue());
        if (transactionType != -1) transactionTypeList = Arrays.asList(transactionType);

        List<TransactionModel> transactions = DbManager.getInstance()
                .getTransactions(transactionTypeList, partyId, startDate, endDate);
        itemList.setValue(transactions);

        Map<Integer, Double> totals = DbManager.getInstance()
                .getTransactionTotals(transactionTypeList, partyId, startDate, endDate);
        itemList.setValue(transactions);

        // totals are keyed by transaction type
        if (totals == null || totals.isEmpty()) {
            typeTwoAndThreeTotal.setValue(0D);
            typeZeroAndOneTotal.setValue(0D);
            typeTwoTotal = typeOneTotal = typeZeroTotal = typeThreeTotal = 0d;
        } else {
            // Missing or null entries count as 0. For {0: 500.0, 1: 200.0} the zero-and-one total
            // is 700.0 and the two-and-three total is 0.0.
            typeTwoTotal = totals.containsKey(2) && totals.get(2) != null
                    ? totals.get(2) : 0;
            typeZeroTotal = totals.containsKey(0) && totals.get(0) != null
                    ? totals.get(0) : 0;
            typeThreeTotal = totals.containsKey(3) && totals.get(3) != null
                    ? totals.get(3) : 0;
            typeOneTotal = totals.containsKey(1) && totals.get(1) != null
                    ? totals.get(1) : 0;

            typeTwoAndThreeTotal.setValue(typeTwoTotal + typeThreeTotal);
            typeZeroAndOneTotal.setValue(typeZeroTotal + typeOneTotal);
        }

        // Runs last so that filtering sees the new list and totals.
        applyFilter();
    }

    @Override
    protected boolean matchesSearch(TransactionModel transaction, String searchKey) {
        // The party name and note must not be null, or this throws. The amount is matched on its
        // String.valueOf text.
        return PartyCache.getInstance()
                .getPartyName(transaction.getPartyId())
                .toLowerCase()
                .contains(searchKey.toLowerCase())

                || String.valueOf(transaction.getAmount())
                .contains(searchKey.toLowerCase())

                || transaction.getNote()
                .toLowerCase()
                .contains(searchKey.toLowerCase());
    }

    /**
     * All is always first. Choosing it makes loadData use -1 for the party.
     */
    public List<String> getPartyNames() {
        List<String> parties = new ArrayList<>();

        parties.add(ResourceUtil.getString(R.string.all));
        parties.addAll(PartyCache.getInstance().getAllPartyNames());

        return parties;
    }

    public LiveData<String> getParty() {
        return partyFilter;
    }

    public LiveData<String> getTransactionType() {
        return transactionTypeFilter;
    }
}
