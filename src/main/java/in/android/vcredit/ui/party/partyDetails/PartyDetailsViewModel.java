/*
 * Keeps the state of one party's detail screen: the party record read from NameCache, its name,
 * mobile number (kept as the address), optional image bitmap, balance, and its transaction list.
 * selectParty must run first, since it sets the stored id that reloadParty, refreshParty,
 * refreshAddress and buildShareText all look up again. It fills the inherited items list and then
 * calls applyFilter. loadItems narrows that list by transaction type for the chosen option button,
 * and matchesQuery tests search text. buildShareText ignores the filter and builds an HTML
 * statement from every transaction of the party.
 */
package in.android.vcredit.ui.party.partyDetails;

import android.app.Application;
import android.graphics.Bitmap;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.R;
import in.android.vcredit.a.Party;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.d.RecordConverter;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.ui.e.g.ListViewModel;
import in.android.vcredit.ui.report.html.SummaryHtml;

import java.util.List;

public class PartyDetailsViewModel extends ListViewModel<Transaction> {

    /**
     * Stays 0 until selectParty runs, and reloadParty does nothing while it is not positive.
     */
    private int partyId;
    private Party party;
    /**
     * Stays null while the current party's image id is -1.
     */
    private Bitmap attachment = null;
    private String partyName = "", partyAddress = "";
    private MutableLiveData<Double> balance = new MutableLiveData<>();
    private MutableLiveData<Boolean> filterCleared = new MutableLiveData<>();
    private int filterType;

    public PartyDetailsViewModel(Application application) {
        super(application);
    }

    /**
     * Replaces attachment only when the image id is not -1, so a party without an image keeps
     * whatever bitmap was loaded before.
     */
    private void loadAttachment() {
        long imageId = party.getImageId();
        if (imageId != -1)
            attachment = RecordConverter.getBitmap(imageId);
    }

    /**
     * Does nothing when balanceUpdated is false. Otherwise it re-reads the party by the stored id
     * and emits true on filterCleared, but leaves the balance LiveData unchanged.
     */
    public void refreshParty(boolean balanceUpdated) {
        if (balanceUpdated) {
            party = NameCache.getInstance().getById(partyId);

            partyName = party.getName();
            partyAddress = party.getMobile();
            loadAttachment();
            filterCleared.setValue(balanceUpdated);
        }
    }

    /**
     * The stored partyId is taken from party.getPartyId(), not from the argument. Every later
     * lookup in this class uses that stored value. items must be set before applyFilter runs.
     */
    public void selectParty(int partyId) {
        party = NameCache.getInstance().getById(partyId);
        partyName = party.getName();
        this.partyId = party.getPartyId();
        partyAddress = party.getMobile();
        balance.setValue(party.getBalance());
        // Loads the party's full transaction list into items; applyFilter further down works on
        // this list.
        items.setValue(DatabaseHelper.getInstance().getTransactionsForParty(party.getPartyId()));
        // selectParty emits false here, while refreshParty emits true later.
        filterCleared.setValue(false);
        setSortOption(R.id.btnSortClear);
        badgeVisible.setValue(false);
        loadTotal(this.partyId);
        applyFilter();
        loadAttachment();
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public int getFilterType() {
        return filterType;
    }

    /**
     * Returns "" only when the stored id is -1. Otherwise it re-reads the party, fetches every
     * transaction of that party with the other filters left null, sorts them with mode 0, and
     * passes in the current value of the inherited sum LiveData.
     */
    public String buildShareText() {
        if (partyId != -1) {
            Party party = NameCache.getInstance().getById(partyId);
            List<Transaction> mTransactionList = DatabaseHelper.getInstance().getFilteredTransactions(null, partyId, null, null);
            new Transaction().sortTransactions(mTransactionList, 0);
            return SummaryHtml.buildPartyStatement(party, getSumLiveData().getValue(), mTransactionList);
        } else {
            return "";
        }
    }

    public LiveData<Double> getBalance() {
        return balance;
    }

    public int getPartyId() {
        return partyId;
    }

    public Bitmap getAttachment() {
        return attachment;
    }

    public String getPartyName() {
        return partyName;
    }

    public String getPartyAddress() {
        return partyAddress;
    }

    public double getTotalBalance() {
        // A null value on either side counts as 0. For example, balance 500.0 and sum -200.0 give
        // 300.0, and a null sum with balance 500.0 gives 500.0.
        double main = balance.getValue() != null ? balance.getValue() : 0d, filter = sumLiveData.getValue() != null ? sumLiveData.getValue() : 0d;

        return main + filter;
    }

    /**
     * Needs party to be set by selectParty or a refresh first, because party is dereferenced here.
     */
    public boolean isPartyActive() {
        return party.isEnabled();
    }

    public MutableLiveData<Boolean> getFilterCleared() {
        return filterCleared;
    }

    /**
     * Skips the work when the id is not positive or the cache has no such party. It refreshes the
     * balance, address, total, items and filter, but not partyName or attachment.
     */
    public void reloadParty() {
        if (partyId > 0) {
            party = NameCache.getInstance().getById(partyId);
            if (party != null) {
                balance.setValue(party.getBalance());
                this.partyAddress = party.getMobile();
                loadTotal(partyId);
                items.setValue(DatabaseHelper.getInstance().getTransactionsForParty(party.getPartyId()));
                applyFilter();
            }
        }
    }

    public void refreshAddress() {
        party = NameCache.getInstance().getById(partyId);
        partyAddress = party.getMobile();
    }

    @Override
    protected boolean matchesQuery(Transaction trans, String query) {
        // The party name and the query are both lowercased, so the name match ignores case. The
        // amount's String.valueOf text (for example "250.0", which contains "50") and the
        // description are checked against the lowercased query.
        return (NameCache.getInstance().getNameById(trans.getPartyId()).toLowerCase().contains(query.toLowerCase()))
                || String.valueOf(trans.getAmount()).contains(query.toLowerCase())
                || trans.getDescription().contains(query.toLowerCase());
    }

    @Override
    protected List<Transaction> loadItems(int optionId) {
        Transaction transaction = new Transaction();
        // transaction type code passed to filterByType
        int mFilter = 0;
        transaction.sortTransactions(items.getValue(), 0);
        // Maps the option button to a type code: credit given 3, payment given 2, credit received
        // 1, payment received keeps the initial 0, and any other id gives -1. Only the default
        // case hides the badge.
        switch (optionId) {
            case R.id.btnCreditGiven:
                badgeVisible.setValue(true);
                mFilter = 3;
                break;
            case R.id.btnPaymentGiven:
                badgeVisible.setValue(true);
                mFilter = 2;
                break;
            case R.id.btnPaymentReceived:
                badgeVisible.setValue(true);
                break;
            case R.id.btnCreditReceived:
                badgeVisible.setValue(true);
                mFilter = 1;
                break;
            default:
                badgeVisible.setValue(false);
                mFilter = -1;
                break;
        }

        return transaction.filterByType(items.getValue(), mFilter);
    }
}
