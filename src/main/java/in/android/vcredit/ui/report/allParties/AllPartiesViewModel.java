/*
 * Works out each party's net position up to toDate from transactions, and serves the list a report
 * screen shows. loadTotals reads the transactions on an IO thread and turns each one into amounts
 * keyed by party. On the main thread it sums them into totalsByType, splits the parties into
 * receivable and payable lists, then publishes the totals, the items and a copy of the per-party
 * map. loadItems picks one of those lists from the selected label and sorts it. totalsByType and
 * netAdjustment build up during a load and are reset when it completes or fails.
 */
package in.android.vcredit.ui.report.allParties;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.R;
import in.android.vcredit.a.Transaction;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Party;
import in.android.vcredit.ui.reports.filter.ReportFilterViewModel;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.StringResources;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * ViewModel backing {@link AllPartiesReportActivity}.
 */
public class AllPartiesViewModel extends ReportFilterViewModel<Party> {
	/**
	 * Holds the filter label, which is compared with the to-receive and to-pay strings.
	 */
	private MutableLiveData<String> selectedParty;
    /**
     * Cleared and refilled in place on each completed load; the getters return these same list
     * objects.
     */
    private List<Party> receivableParties;
    private List<Party> payableParties;

	public AllPartiesViewModel(Application application) {
		super(application);
        selectedParty = new MutableLiveData<>();
        receivableParties = new ArrayList<>();
        payableParties = new ArrayList<>();
		// Starts the report at today's date.
		setFromDate(DateUtils.formatDate(Calendar.getInstance().getTime()), true);
        selectedParty.setValue(StringResources.getString(R.string.all_parties));
        setSearchKeyword("");
		// Reverse chronological matches no case in loadItems, so it falls to sort code 3 and hides
		// the badge.
		setSortOption(R.id.btnTimeInReverseChronological);
		badgeVisible.setValue(false);
	}

	@Override
    protected void refreshData() {
        // Items are not read here; they are set in onComplete, which then calls applyFilter.
        loadTotals();
    }

    public List<Party> getPayableParties() {
        return payableParties;
    }

    public List<Party> getReceivableParties() {
        return receivableParties;
    }

    public LiveData<String> getSelectedParty() {
		return selectedParty;
	}

	@Override
	protected List<Party> loadItems(int sortOption) {
        // Starts from all items and switches to the receivable or payable list when the label
        // matches; a null label matches neither, so all items are used.
        List<Party> firstFilteredList = this.items.getValue();
        if (StringResources.getString(R.string.label_to_receive).equalsIgnoreCase(selectedParty.getValue())) {
            firstFilteredList = receivableParties;
        } else if (StringResources.getString(R.string.label_to_pay).equalsIgnoreCase(selectedParty.getValue())) {
            firstFilteredList = payableParties;
        }

		// Maps the sort button to filterAndSort's order code: time 0, amount 1, name 2, anything
		// else 3.
		int sortOrder = 0;
		switch (sortOption) {
			case R.id.btnTime:
                badgeVisible.setValue(true);
                sortOrder = 0;
				break;
			case R.id.btnName:
                badgeVisible.setValue(true);
                sortOrder = 2;
				break;
			case R.id.btnAmount:
                badgeVisible.setValue(true);
                sortOrder = 1;
				break;
			default:
				badgeVisible.setValue(false);
				sortOrder = 3;
				break;
		}

        List<Party> filteredResults = new Party().filterAndSort(firstFilteredList, sortOrder, -1);

        return filteredResults;
	}

    public void setPartyFilter(String partyType) {
        selectedParty.setValue(partyType);
        // Totals are not reloaded, so the lists from the last loadTotals are filtered again.
        applyFilter();
    }

    @Override
    protected boolean matchesQuery(Party element, String query) {
	    // Looks up the cached record by id to get its name and mobile.
	    in.android.vcredit.a.Party party = NameCache.getInstance().getById(element.getId());
	    // Names match case-insensitively on a substring. A party with a null mobile can match
	    // only by name.
	    return party.getName().toLowerCase().contains(query.toLowerCase())
                || (party.getMobile() != null && party.getMobile().toLowerCase().contains(query.toLowerCase()));
    }

    double totalBalance = 0;
    double totalOutstanding = 0;
    /**
     * Sums the amount counted as returned, as interest plus outstanding, from overdue type 2 and 3
     * transactions in the current load.
     */
    double netAdjustment = 0;

    // Sums each party's net balance from its transactions, then splits the parties into receivable and payable
    @Override
    public void loadTotals() {
        // Fetches every transaction up to toDate, with the other filters left null or -1, off the
        // main thread.
        io.reactivex.Observable.fromCallable(() -> (Object) DatabaseHelper.getInstance().getFilteredTransactions(null, -1, null, toDate))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap((io.reactivex.functions.Function) (io.reactivex.functions.Function<List, io.reactivex.Observable>) io.reactivex.Observable::fromIterable)
                .map((io.reactivex.functions.Function<in.android.vcredit.db.model.Transaction, Pair<Integer, Pair<Pair<Double, Double>, Double>>>) txn -> {
                    Integer partyId = txn.getPartyId();
                    // Types 2 and 3 yield their amount plus, when overdue, interest plus
                    // outstanding; types 0 and 1 yield their amount as borrowed; other types yield
                    // zeros. For example, an overdue type 3 of 100 with interest 5 and outstanding
                    // 20 gives (100, 25) and borrowed 0.
                    Pair<Double, Double> interestData = Pair.create(0D, 0D);
                    if (txn.getType() == 3 || txn.getType() == 2) {
                        double returned = (Transaction.isOverdue(txn))
                                ? ((Double) Transaction.computeInterest(txn, toDate).first) + txn.getOutstanding() : 0D;
                        interestData = Pair.create(txn.getAmount(), returned);
                    }

                    double borrowed = (txn.getType() == 1 || txn.getType() == 0) ? txn.getAmount() : 0D;

                    return Pair.create(partyId, Pair.create(interestData, borrowed));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Pair<Integer, Pair<Pair<Double, Double>, Double>>>() {
                    @Override
                    public void onNext(Pair<Integer, Pair<Pair<Double, Double>, Double>> pair) {
                        Integer partyId = pair.first;
                        Pair<Pair<Double, Double>, Double> data = pair.second;
                        // Net is amount plus returned minus borrowed: the example above gives 125,
                        // and a type 0 of 40 gives -40, so that party sums to 85.
                        double netValue = data.first.first + data.first.second - data.second;
                        netAdjustment += data.first.second;

                        if (totalsByType.containsKey(partyId)) {
                            double existingTotal = totalsByType.get(partyId);
                            double newTotal = existingTotal + netValue;
                            totalsByType.put(partyId, newTotal);
                        } else {
                            totalsByType.put(partyId, netValue);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Records the first stack frame, discards the partial sums and posts the
                        // message; the lists and items keep their previous contents.
                        CrashReporter.recordElement(e.getStackTrace()[0]);
                        totalsByType.clear();
                        netAdjustment = 0;
                        errors.setValue(e.toString());
                    }

                    @Override
                    public void onComplete() {
                        // A positive sum puts a party in the receivable list and a negative sum in
                        // the payable list, with the sum stored as its credit limit; parties with
                        // zero or no sum go in neither list but stay in items.
                        receivableParties.clear();
                        payableParties.clear();

                        List<Party> allPartyList = DatabaseHelper.getInstance()
                                .getPartyBalancesAsOf(toDate);
                        for (Party party : allPartyList) {
                            Double net = totalsByType.get(party.getId());
                            if (net != null && net > 0) {
                                party.setCreditLimit(totalsByType.get(party.getId()));
                                receivableParties.add(party);
                            } else if (net != null && net < 0) {
                                party.setCreditLimit(totalsByType.get(party.getId()));
                                payableParties.add(party);
                            }
                        }
                        // Adds the overdue returns gathered in this load to the cache's positive
                        // total; the negative total is used as it is.
                        totalBalance = NameCache.getInstance().getPositiveTotal() + netAdjustment;
                        totalOutstanding = NameCache.getInstance().getNegativeTotal();
                        paidTotalData.setValue(totalBalance);
                        receivableTotalData.setValue(totalOutstanding);
                        items.setValue(allPartyList);
                        // A copy is posted because totalsByType is cleared a few lines below.
                        totalsLiveData.setValue(new HashMap<>(totalsByType));
                        // Runs only after the lists are rebuilt, so the current filter reads the
                        // fresh receivable and payable lists.
                        applyFilter();
                        totalsByType.clear();
                        netAdjustment = 0;
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable subscription) {

                    }
                });
    }
}
