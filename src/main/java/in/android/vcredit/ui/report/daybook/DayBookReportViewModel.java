package in.android.vcredit.ui.report.daybook;

import android.app.Application;

import in.android.vcredit.R;
import in.android.vcredit.cache.PartyCache;
import in.android.vcredit.data.DbManager;
import in.android.vcredit.data.model.TransactionModel;
import in.android.vcredit.ui.common.base.BaseReportViewModel;
import in.android.vcredit.util.DateUtil;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Loads every transaction and the per-type totals for one day. Party and type are never narrowed
 * here.
 */
public class DayBookReportViewModel extends BaseReportViewModel<TransactionModel> {

    public DayBookReportViewModel(Application application) {
        super(application);

        // Only the start date is set here, to today.
        setStartDate(DateUtil.formatDate(Calendar.getInstance().getTime()), true);
        setSearch("");

        setSortType(R.id.btnTimeInReverseChronological);
        amount.setValue(false);
    }

    @Override
    protected List<TransactionModel> sortItems(int sortType) {
        // order codes passed on to TransactionModel.sortTransactions
        int orderBy;
        // Any id other than amount, name or time falls to order code 3, including the
        // reverse-chronological default.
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
                amount.setValue(true);
                orderBy = 0;
                break;
            default:
                amount.setValue(false);
                orderBy = 3;
                break;
        }

        new TransactionModel().sortTransactions(itemList.getValue(), orderBy);
        return itemList.getValue();
    }

    @Override
    protected void loadData() {
        // null types and party -1 are the same values the all-transactions report uses for its All
        // choices.
        List<TransactionModel> transactions = DbManager.getInstance()
                .getTransactions(null, -1, startDate, endDate);

        Map<Integer, Double> totals = DbManager.getInstance()
                .getTransactionTotals(null, -1, startDate, endDate);
        itemList.setValue(transactions);

        // totals are keyed by transaction type
        if (totals == null || totals.isEmpty()) {
            typeTwoAndThreeTotal.setValue(0D);
            typeZeroAndOneTotal.setValue(0D);
            typeTwoTotal = typeOneTotal = typeZeroTotal = typeThreeTotal = 0d;
        } else {
            // Missing or null totals count as 0. For {2: 300.0} alone, the two-and-three total is
            // 300.0 and the zero-and-one total is 0.0.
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

        // Runs after the list and totals are set, so filtering sees the new day.
        applyFilter();
    }

    @Override
    protected boolean matchesSearch(TransactionModel transaction, String searchKey) {
        // The party name and note must not be null here, or the search throws.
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
}
