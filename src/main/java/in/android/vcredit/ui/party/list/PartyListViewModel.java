package in.android.vcredit.ui.party.list;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.R;
import in.android.vcredit.a.Party;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.ui.e.g.ListViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartyListViewModel extends ListViewModel<Party> {
    private MutableLiveData<Integer> sortLiveData = new MutableLiveData<>();
    private int sortOrder;
    private Map<Integer, Double> adjustments = new HashMap<>();

    public PartyListViewModel(Application application) {
        super(application);
        selectedSortOption = R.id.btnSortClear;
        badgeVisible.setValue(false);
    }

    @Override
    protected List<Party> loadItems(int sortOrder) {
        List<Party> itemList = new ArrayList<>();

        Party party = new Party();
        sortLiveData.setValue(sortOrder);
        // Every branch takes the same items.getValue() list and sorts it through a fresh Party; only the
        // badge and the sort differ. Any other id, btnSortClear included, sorts by date descending
        // with the badge hidden.
        switch (sortOrder) {
            case R.id.btnSortToReceive:
                badgeVisible.setValue(true);
                itemList = items.getValue();
                party.sortByDate(itemList, true);
                break;
            case R.id.btnSortToPay:
                badgeVisible.setValue(true);
                itemList = items.getValue();
                party.sortByDate(itemList, false);
                break;
            case R.id.btnSortByName:
                badgeVisible.setValue(true);
                itemList = items.getValue();
                party.sortByName(itemList);
                break;
            default:
                badgeVisible.setValue(false);
                itemList = items.getValue();
                party.sortByDateDescending(itemList);
        }

        return itemList;
    }

    @Override
    protected boolean matchesQuery(Party party, String query) {
        // Both sides are lowercased for the name; the mobile is matched only against the
        // lowercased query. A null mobile is skipped, but the name must be non-null.
        return  party.getName().toLowerCase().contains(query.toLowerCase()) ||
                (party.getMobile() != null && party.getMobile().contains(query.toLowerCase()));
    }

    public void setAdjustments(Map<Integer, Double> nameAdjustments) {
        // Clearing first means ids missing from the new map no longer change totals.
        adjustments.clear();
        adjustments.putAll(nameAdjustments);
    }

    /**
     * Cached balance plus this id's adjustment, if one is set; a balance of 500.0 with an
     * adjustment of -120.0 gives 380.0.
     */
    public double getTotalAmount(int partyId) {
        double total = NameCache.getInstance().getById(partyId).getBalance();

        if(adjustments != null && adjustments.size() > 0 &&
                adjustments.containsKey(partyId)) {
            total += adjustments.get(partyId);
        }

        return total;
    }

    /**
     * Independent of loadItems, which never updates this field.
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public MutableLiveData<Integer> getSortLiveData() {
        return sortLiveData;
    }
}
