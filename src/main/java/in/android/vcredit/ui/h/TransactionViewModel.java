/*
 * Holds the state of a transaction entry screen: party name, phone text, note, a calculator-built
 * amount, date, receipt image and interest settings, most of them published as LiveData. loadLoan
 * fills this state from a stored transaction, while selectAccount, selectAccountByName and
 * loadDefaults fill the interest fields from a party or from settings. updateAmount and the
 * validate methods check the input, and saveTransaction, buildTransaction and deleteTransaction
 * turn the state into records. Interest terms typed into the side panel go through their own
 * inputs, validateInterestTerm and saveInterestTerm, which stores the term and copies it into the
 * active interest fields. Interest is made visible only when the transaction type held in status
 * is 3.
 */
package in.android.vcredit.ui.h;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.a.Party;
import in.android.vcredit.a.Transaction;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.d.ConnectionCounter;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.InterestTerm;
import in.android.vcredit.e.ItemData;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.ValidationUtils;
import in.android.vcredit.sync.changelog.remote.model.SendSMSRequest;
import in.android.vcredit.ui.e.TotalViewModel;
import in.android.vcredit.ui.txn.calculator.CalculatorHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TransactionViewModel extends TotalViewModel {

    /**
     * status holds the transaction type, set by setStatus or loadLoan; interest is shown only for
     * the value 3.
     */
    private int loanId, accountId, status;
    /**
     * rawAmount keeps the last evaluated value even when it is out of range, while amount drops to
     * 0 in that case. balance, rate, due and extra are copied from a loaded transaction's
     * principal due, outstanding, accrued interest and fee.
     */
    private double rawAmount, amount, balance, rate, due, extra;
    private boolean partyInterestEnabled;
    /**
     * Set by saveTransaction and read by prepareShareMessage, which does nothing until a save has
     * run.
     */
    private Transaction builder;
    /**
     * True once setAmount has run, or copied from a loaded transaction's settle-fully flag; it is
     * saved as the flagged value.
     */
    private boolean settle;
    private in.android.vcredit.db.model.Transaction loan = null;
    private boolean termSelected = false;
    private Bitmap image = null;

    private List<ItemData> items = new ArrayList<>();
    private long overdue = 0L;
    private boolean enable = false;

    /**
     * Records whether interest applies for the current type and party. selectAccountByName can
     * publish a different visibility without changing this field.
     */
    private boolean enabled = false;
    /**
     * The active interest settings: the rate and term count are kept as text, and interestPeriod
     * and termPeriod are period indexes. The defaults mean no interest.
     */
    private String interest = "0";
    private int interestPeriod = 1;
    private String termCount = "0";
    private int termPeriod = 0;
    /**
     * Unsaved inputs from the term panel. resetInterestFields clears them, and they reach the
     * active fields only after saveInterestTerm succeeds.
     */
    private String interest_raw = "";
    private int period = 1;
    private String term = "";
    private int unitInput = 0;

    // Live Data

    private MutableLiveData<Boolean> interestVisible = new MutableLiveData<>();
    private MutableLiveData<Boolean> panel = new MutableLiveData<>();
    /**
     * The list published by termData, so saveInterestTerm can append to it and publish it again.
     */
    protected List<InterestTerm> terms = new ArrayList<>();
    protected MutableLiveData<List<InterestTerm>> termData = new MutableLiveData<>();
    protected MutableLiveData<StatusCode> interest_error = new MutableLiveData<>();
    protected MutableLiveData<StatusCode> term_error = new MutableLiveData<>();
    private MutableLiveData<List<String>> items_account = new MutableLiveData<>();
    private MutableLiveData<String> text_party_name = new MutableLiveData<>();
    private MutableLiveData<String> text_party_phone = new MutableLiveData<>();
    private MutableLiveData<String> text_party_description = new MutableLiveData<>();
    private MutableLiveData<String> text_amount_counter = new MutableLiveData<>();
    private MutableLiveData<String> text_amount_result = new MutableLiveData<>();
    private MutableLiveData<StatusCode> txt_account_name_error = new MutableLiveData<>();
    private MutableLiveData<StatusCode> txt_account_error = new MutableLiveData<>();
    private MutableLiveData<StatusCode> txt_phone_error = new MutableLiveData<>();
    private MutableLiveData<SendSMSRequest.MessageModel> message_to_send = new MutableLiveData<>();

    /**
     * Read once here and used only by selectAccountByName(String).
     */
    private Pair<String,String> defaultRate = SettingsCache.getInstance().getInterestRate();

    /**
     * Like defaultRate, this is read once at construction, so later changes to the settings do not
     * reach selectAccountByName.
     */
    private Pair<String,String> defaultPeriod = SettingsCache.getInstance().getInterestChargeAfter();

    private boolean loaded = false;
    private Date startDate;

    /**
     * Blanks every text LiveData so that reads before any input see empty strings. Also clears the
     * shared calculator input and starts with interest and the panel hidden; the date defaults to
     * now.
     */
    public TransactionViewModel(Application application) {
        super(application);
        text_party_name.setValue("");
        text_party_phone.setValue("");
        text_party_description.setValue("");
        text_amount_counter.setValue("");
        text_amount_result.setValue("");
        startDate = Calendar.getInstance().getTime();
        CalculatorHelper.setCurrentInput("");
        interestVisible.setValue(false);
        // The panel must hold a value from the start because togglePanel unboxes it.
        setPanel(false);

    }

    public int getUnitInput() {
        return unitInput;
    }

    public int getPeriodInput() {
        return period;
    }

    public LiveData<String> getNote() {
        return text_party_description;
    }

    public long getLoanDays() {
        // Creates a new model Transaction only to call generateId on it; no state of this view
        // model is read.
        return new in.android.vcredit.db.model.Transaction().generateId();
    }

    public long getOverdueDays() {
        return overdue;
    }

    public int getAccountId() {
        return accountId;
    }

    public LiveData<String> getAccountName() {
        return text_party_name;
    }

    public AppConstants.TxnStatus getPaymentStatus() {
        // Types 0 and 2 report USED when nothing remains, UNUSED when the whole amount remains and
        // PARTIAL otherwise. Types 1 and 3 also weigh the fee and the accrued interest, and any
        // other type is UNPAID. Example: a type 1 loan of 500 with balance 500 and due 0 is
        // UNPAID; with due 20 it is PARTIAL.
        switch (status) {
            case 0:
            case 2:
                if (balance == 0.0)
                    return AppConstants.TxnStatus.USED;
                else if (balance == loan.getAmount())
                    return AppConstants.TxnStatus.UNUSED;
                else
                    return AppConstants.TxnStatus.PARTIAL;
            case 1:
            case 3:
                // PAID needs both the principal balance and the fee to be zero.
                if (balance == 0.0 && extra == 0.0)
                    return AppConstants.TxnStatus.PAID;
                else if (balance == loan.getAmount() && due == 0.0)
                    return AppConstants.TxnStatus.UNPAID;
                else
                    return AppConstants.TxnStatus.PARTIAL;
        }
        return AppConstants.TxnStatus.UNPAID;
    }

    public LiveData<String> getDescription() {
        // Backed by the LiveData that setDescription writes and that the save methods store as the
        // phone or note.
        return text_party_phone;
    }

    public double getRate() { return rate;}

    public LiveData<SendSMSRequest.MessageModel> getShareMessage() {
        return message_to_send;
    }

    /**
     * Returns the same LiveData that isEnabled reads.
     */
    public MutableLiveData<Boolean> getEnabled() {
        return interestVisible;
    }

    public List<String> getSortedAccountNames() {
        // Sorted in natural String order, so uppercase names come before lowercase ones.
        List<String> names = NameCache.getInstance().getNames();
        Collections.sort(names);
        return names;
    }

    public String getFormattedAmount() {
        return AmountFormatter.formatAmount(amount,false).toString();
    }

    public Date getTransactionDate() {
        return startDate;
    }

    public int getLoanId() {
        return loanId;
    }

    public int getStatus() {
        return status;
    }

    public LiveData<List<String>> getPhonebookContacts() {
        return items_account;
    }

    public boolean isTermSelected() {
        return termSelected;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * True once loadLoan has found the stored transaction, so its payment status can be shown.
     */
    public boolean isLinked() {
        return loan != null;
    }

    public LiveData<Boolean> getPanelVisible() {
        return panel;
    }

    /**
     * True when interest is on in the settings, or when the party read by loadLoan with check 0
     * has interest on.
     */
    public boolean isInterestAllowed() {
        return SettingsCache.getInstance().isInterestEnabled() || partyInterestEnabled;
    }

    public boolean isAccountSelected() {
        return enable;
    }

    public boolean isAmountSet() {
        return settle;
    }

    public boolean isEnabled() {
        // Unboxing is possible here because the constructor always gives interestVisible a value.
        return interestVisible.getValue().booleanValue();
    }

    public boolean isOverdue() {
        // Recomputes overdue as a side effect, so getOverdueDays is current only after this call.
        // Overdue also needs type 3, a remaining balance and a non-zero interest rate.
        overdue = Transaction.daysOverdue(loan);
        return status == 3 && balance > 0.0 && overdue > 0L && loan.getInterestRate() > 0.0;
    }

    /**
     * Copies a stored transaction into the state and marks the model as loaded even when nothing
     * is found; in that case the other fields keep their values. A check of 0 also takes the
     * party's interest flag into partyInterestEnabled.
     */
    public void loadLoan(int index, int check) {
        loanId = index;
        loan = DatabaseHelper.getInstance().getTransaction(index);
        if (loan != null) {
            accountId = loan.getPartyId();
            // The party is looked up by the transaction's party id and must be in the cache,
            // because its name is read at once.
            Party obj = NameCache.getInstance().getById(loan.getPartyId());
            text_party_name.setValue(obj.getName());

            text_party_description.setValue(loan.getDescription());
            amount = loan.getAmount();
            rawAmount = loan.getAmount();
            text_amount_counter.setValue(AmountFormatter.formatSpanned(amount,false).toString());
            balance = loan.getPrincipalDue();
            // rate receives the outstanding value, not the interest rate, and getRate returns it.
            rate = loan.getOutstanding();
            due = loan.getInterestAccrued();
            extra = loan.getFee();
            startDate = loan.getDate();

            settle = loan.isSettleFully();
            // The receipt image is fetched only when the transaction has a linked id.
            if (loan.getLinkedId() != null)
                image = DatabaseHelper.getInstance().getImageBitmap(loan.getLinkedId());
            status = loan.getType();
            if (check == 0)
                partyInterestEnabled = obj.isEnabled();
            // Interest applies only to type 3, when the transaction has a rate or the party has
            // interest on. In that case the stored rate and charge-after values replace the active
            // fields and the term list is loaded.
            enabled = (loan.getInterestRate() != 0.0 || obj.isEnabled()) && status == 3;
            interestVisible.setValue(enabled);
            if (enabled) {
                interest = loan.getInterestRate() + "";
                interestPeriod = loan.getInterestTimePeriod();
                termCount = loan.getInterestChargeAfterFactor() + "";
                termPeriod = loan.getInterestChargeAfterPeriod();
                loadInterestTerms();
            }
        }
        loaded = true;
    }

    /**
     * Builds a term from the panel inputs, so validateInterestTerm should pass first; empty text
     * fails to parse and is returned as a save failure. The acquire call is paired with a release
     * in finally.
     */
    public StatusCode saveInterestTerm() {
        StatusCode code = StatusCode.ERROR_INTEREST_TERM_SAVE_SUCCESS;
        try {
            ConnectionCounter.acquire();
            InterestTerm pack = new InterestTerm();
            pack.setInterestRate(Double.parseDouble(interest_raw));
            pack.setChargeFactor(period);
            pack.setMinimumTerm(Integer.parseInt(term));
            pack.setTimePeriod(unitInput);
            // Every term saved here starts on day 1 with end day 0.
            pack.setEndDay(0);
            pack.setStartDay(1);
            code = pack.save();
            if (code == StatusCode.ERROR_INTEREST_TERM_SAVE_SUCCESS) {
                // On success the change is synced, the term is appended and published, the active
                // fields take its values, and the panel is toggled shut.
                ConnectionCounter.syncIfSingleUser();
                terms.add(pack);
                termData.setValue(terms);

                interest = interest_raw;
                interestPeriod = period;
                termCount = term;
                termPeriod = unitInput;
                togglePanel();
            }
        } catch (Exception e) {
            // Any exception, including a parse error, is reported and turned into the failure
            // code.
            CrashReporter.recordException(e);
            code = StatusCode.ERROR_INTEREST_TERM_SAVE_FAILURE;
        } finally {
            ConnectionCounter.release();
        }
        return code;
    }

    public void setAmount(double am) {
        settle = true;
        // A negative amount is stored as its magnitude, and settle marks the amount as set.
        amount = Math.abs(am);
        rawAmount = Math.abs(am);
        text_amount_counter.setValue(AmountFormatter.formatSpanned(amount, false).toString());
    }

    /**
     * A zero amount saves only a party record, not a transaction. Its interest settings go into
     * party fields that selectAccount reads back: amount holds the rate, status the interest
     * period and paymentType the term count. The phone text is stored as the mobile. An empty
     * interest or termCount falls back to 0; other non-numeric text throws NumberFormatException,
     * which is not caught here.
     */
    public StatusCode saveTransaction() {
        // Kept in a field so that prepareShareMessage can read the saved transaction afterwards.
        builder = new Transaction();
        if (amount == 0.0) {
            Party party = new Party();
            party.setName(text_party_name.getValue());
            party.setMobile(text_party_phone.getValue());
            party.setDescription(text_party_description.getValue());
            party.setEnabled(!TextUtils.isEmpty(interest) && Double.parseDouble(interest) != 0.0);

            party.setAmount(!TextUtils.isEmpty(interest) ? Double.parseDouble(interest) : 0.0);
            party.setStatus(interestPeriod);
            party.setPaymentType(!TextUtils.isEmpty(termCount) ? Integer.parseInt(termCount) : 0);
            party.setSyncState(termPeriod);

            StatusCode code = party.save();
            // The returned code carries the customer label as its extra.
            code.withExtra(ShareHelper.getCustomerLabel(false));
            return code;
        } else {
            if (image != null)
                builder.setImage(image);

            builder.setPartyName(text_party_name.getValue());
            // The note receives the phone text, and the memo receives the description.
            builder.setNote(text_party_phone.getValue());
            builder.setPartyType(status);
            builder.setMemo(text_party_description.getValue());
            // A new transaction starts with its balance equal to the rounded amount.
            builder.setAmount(AmountFormatter.roundAmount(amount));
            builder.setBalance(AmountFormatter.roundAmount(amount));
            builder.setDate(startDate);
            builder.setFlagged(settle);
            // The interest rate is saved only for type 3; other types save 0 but still save the
            // period and term values.
            builder.setInterestDue(status == 3 ? (!TextUtils.isEmpty(interest) ? Double.parseDouble(interest) : 0.0) : 0.0);
            builder.setDueDay(interestPeriod);
            builder.setStartDay(!TextUtils.isEmpty(termCount) ? Integer.parseInt(termCount) : 0);
            builder.setInterval(termPeriod);
            StatusCode code = builder.save();
            // Totals for a receipt are loaded only after a successful save, and only when
            // automatic transaction SMS is on.
            if (code == StatusCode.ERROR_TXN_SAVE_SUCCESS && SettingsCache.getInstance().isAutoTransactionSmsEnabled())
                attachReceipt(builder);
            return code;
        }
    }

    public void setPanel(boolean set) {
        panel.setValue(set);
    }

    public void loadDefaults() {
        // The term list is always reloaded. The rate and charge-after values come from the
        // settings only when interest is enabled, and the second part of each pair must parse as
        // an int.
        enabled = status == 3 && SettingsCache.getInstance().isInterestEnabled();
        interestVisible.setValue(enabled);
        loadInterestTerms();
        if (enabled) {
            Pair<String,String> rate = SettingsCache.getInstance().getInterestRate();
            if (rate != null) {
                interest = rate.first;
                interestPeriod = Integer.parseInt(rate.second);
            }
            Pair<String,String> period = SettingsCache.getInstance().getInterestChargeAfter();
            if (period != null) {
                termCount = period.first;
                termPeriod = Integer.parseInt(period.second);
            }
        }
    }

    public void selectAccount(int index) {
        // An index of 0 or below is ignored and leaves the state unchanged.
        if (index > 0) {
            accountId = index;
            Party obj = NameCache.getInstance().getById(index);
            text_party_name.setValue(obj.getName());
            enable = true;
            // Interest applies to type 3 when either the global setting or the party's own flag is
            // on.
            enabled = status == 3 && (SettingsCache.getInstance().isInterestEnabled() || obj.isEnabled());
            interestVisible.setValue(enabled);
            if (enabled) {
                // Reads the party fields that saveTransaction fills for a zero-amount party:
                // amount holds the rate, status the period, paymentType the count and syncState
                // the term period.
                interest = obj.getAmount() + "";
                interestPeriod = obj.getStatus();
                termCount = obj.getPaymentType() + "";
                termPeriod = obj.getSyncState();
                loadInterestTerms();
            }
        }
    }

    public void togglePanel() {
        // Unboxes the panel value, which the constructor always sets.
        setPanel(!panel.getValue().booleanValue());
    }

    public void setInterestInput(String amount) {
        interest_raw = amount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Replaces the list, and the adapter observing termData receives the new one.
     */
    public void loadInterestTerms() {
        terms = InterestTerm.loadAll();
        termData.setValue(terms);
    }

    public void setNote(String text) {
        // The text is trimmed before it is stored, so null text throws NullPointerException.
        text_party_description.setValue(text.trim());
    }

    /**
     * Updates the loaded transaction instead of creating one, with loanId as the category id. Paid
     * interest, principal due, the total and the status are reset to 0. Unlike saveTransaction,
     * the interest rate is saved whatever the type.
     */
    public StatusCode buildTransaction() {
        Transaction builder = new Transaction();
        if (image != null)
            builder.setImage(image);
        builder.setCategoryId(loanId);
        builder.setPartyName(text_party_name.getValue());
        builder.setNote(text_party_phone.getValue());
        builder.setPartyType(status);
        builder.setMemo(text_party_description.getValue());
        builder.setAmount(AmountFormatter.roundAmount(amount));
        builder.setBalance(AmountFormatter.roundAmount(amount));
        builder.setTotalAmount(0.0);
        builder.setPaidInterest(0.0);
        builder.setPrincipalDue(0.0);
        builder.setStatus(0);
        builder.setDate(startDate);
        builder.setFlagged(settle);
        builder.setInterestDue(!TextUtils.isEmpty(interest) ? Double.parseDouble(interest) : 0.0);
        builder.setDueDay(interestPeriod);
        builder.setStartDay(!TextUtils.isEmpty(termCount) ? Integer.parseInt(termCount) : 0);
        builder.setInterval(termPeriod);
        StatusCode code = builder.update(loan);
        return code;
    }

    public void selectAccountByName(String accountName) {
        // The stored name is trimmed, but the lookup uses the untrimmed text.
        text_party_name.setValue(accountName.trim());
        if (!TextUtils.isEmpty(accountName)) {
            Party obj = NameCache.getInstance().findByName(accountName);
            if (obj != null) {
                double amount = obj.getAmount();
                int period = obj.getStatus();
                int count = obj.getPaymentType();
                int term = obj.getSyncState();
                // Visibility depends on the party's flag or the current enabled value, and only
                // for type 3; the enabled field itself is not changed.
                interestVisible.setValue((obj.isEnabled() || this.enabled) && status == 3);
                // An existing transaction keeps its own interest settings, which requires loan to
                // be loaded. Otherwise the party's values are used when its interest is on, and no
                // interest when it is off.
                if (loanId > 0) {
                    interest = loan.getInterestRate() + "";
                    interestPeriod = loan.getInterestTimePeriod();
                    termCount = loan.getInterestChargeAfterFactor() + "";
                    termPeriod = loan.getInterestChargeAfterPeriod();
                } else if (obj.isEnabled()) {
                    interest = amount + "";
                    interestPeriod = period;
                    termCount = count + "";
                    termPeriod = term;
                } else {
                    interest = "0";
                    interestPeriod = 1;
                    termCount = "0";
                    termPeriod = 0;
                }
                setPanel(false);
                return;
            }
        }
        // An empty or unknown name falls back to the defaults read at construction when interest
        // is enabled, and to no interest otherwise.
        if (enabled) {
            if (defaultRate != null) {
                interest = defaultRate.first;
                interestPeriod = Integer.parseInt(defaultRate.second);
            }
            if (defaultPeriod != null) {
                termCount = defaultPeriod.first;
                termPeriod = Integer.parseInt(defaultPeriod.second);
            }
        } else {
            interest = "0";
            interestPeriod = 1;
            termCount = "0";
            termPeriod = 0;
        }
        // The same as showing interest only when enabled is true and status is 3.
        interestVisible.setValue(!enabled || status != 3 ? false : true);
        setPanel(false);
    }

    /**
     * Runs both checks and posts each error on its own LiveData, so both fields can show errors at
     * once; only failures are posted. Returns true only when both inputs pass.
     */
    public boolean validateInterestTerm() {
        StatusCode accountStatus = ValidationUtils.validateRequired(term, true);
        boolean notValid = false;
        if (accountStatus != StatusCode.SUCCESS) {
            term_error.setValue(accountStatus);
            notValid = true;
        }
        // The rate must be present and not zero.
        accountStatus = ValidationUtils.validateNonZero(interest_raw, true);
        if (accountStatus != StatusCode.SUCCESS) {
            interest_error.setValue(accountStatus);
            notValid = true;
        }
        return !notValid;
    }

    public void resetInterestFields() {
        interest_raw = "";
        period = 1;
        term = "";
        unitInput = 0;
    }

    public void setDescription(String text) {
        text_party_phone.setValue(text.trim());
    }

    /**
     * Built from the ids, the type and the rounded amount, plus the loaded transaction's linked id
     * and date, so loan must be loaded.
     */
    public StatusCode deleteTransaction() {
        Transaction builder = new Transaction();
        builder.setCategoryId(loanId);
        builder.setAccountId(accountId);
        builder.setPartyType(status);
        builder.setAmount(AmountFormatter.roundAmount(amount));
        builder.setImageId(loan.getLinkedId());
        builder.setDate(loan.getDate());
        return builder.delete();
    }

    public void setTermInput(String count) {
        term = count;
    }

    /**
     * Validate all input fields
     */
    public boolean validateAll(boolean isAccountAdded) {
        // Every check runs, so all errors are posted in one pass. Amount and remarks share one
        // error LiveData, so a remarks error replaces an amount error.
        boolean isFormValid = true;

        StatusCode statusCode = ValidationUtils.validatePartyName((text_party_name.getValue()));
        if (statusCode != StatusCode.SUCCESS) {
            txt_account_name_error.setValue(statusCode);
            isFormValid = false;
        }

        statusCode = ValidationUtils.validatePhoneNumber(text_party_phone.getValue());
        if (statusCode != StatusCode.SUCCESS) {
            txt_phone_error.setValue(statusCode);
            isFormValid = false;
        }

        // The amount check is told that the party exists when the caller says so or the name is
        // already cached.
        boolean isExistingTransaction = NameCache.getInstance().containsName(text_party_name.getValue());

        statusCode = ValidationUtils.validateTransactionAmount(rawAmount,
                isAccountAdded || isExistingTransaction);
        if (statusCode != StatusCode.SUCCESS) {
            txt_account_error.setValue(statusCode);
            isFormValid = false;
        }

        statusCode = ValidationUtils.validateRemarks(text_party_description.getValue());
        if (statusCode != StatusCode.SUCCESS) {
            txt_account_error.setValue(statusCode);
            isFormValid = false;
        }

        return isFormValid;
    }

    public void setTermSelected(boolean set) {
        termSelected = set;
    }

    public void setReceipt(Bitmap bitmap) {
        image = bitmap;
    }

    /**
     * Loads totals for the saved transaction's account only when the named party has a mobile
     * number. Any exception, including a party missing from the cache, is recorded and not
     * rethrown.
     */
    private void attachReceipt(Transaction builder) {
        try {
            if (!TextUtils.isEmpty(NameCache.getInstance().findByName(text_party_name.getValue()).getMobile()))
                loadTotal(builder.getAccountId());
        } catch (Exception e) {
            // Passes the first element of a new stack trace along with the exception.
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
    }

    /**
     * The balance in the message is the party's stored balance plus the given amount; for example
     * 1000 and 250 give 1250. The message index is the saved entry's type.
     */
    public void prepareShareMessage(double amount) {
        if (builder != null) {
            Party item = NameCache.getInstance().getById(builder.getAccountId());
            double balance = item.getBalance() + amount;
            in.android.vcredit.db.model.Transaction transaction = builder.toEntry();
            String message = ShareHelper.buildTransactionMessage(transaction, balance);
            SendSMSRequest.MessageModel model = new SendSMSRequest.MessageModel(item, "Transaction Share", message, balance);
            model.setIndex(transaction.getType());
            message_to_send.setValue(model);
        }
    }

    /**
     * Null input is ignored. A title is offered only when it is non-empty, is not already a party
     * name and has at least one tag; the titles are sorted before being published.
     */
    public void setItems(List<ItemData> items) {
        if (items != null) {
            List<String> values = new ArrayList<>();
            this.items = items;
            for (ItemData item : items) {
                if (!TextUtils.isEmpty(item.getTitle()) && !NameCache.getInstance().containsName(item.getTitle())
                        && item.getTags() != null && !item.getTags().isEmpty()) {
                    values.add(item.getTitle());
                }
            }
            Collections.sort(values);
            items_account.setValue(values);
        }
    }

    /**
     * Collects the trimmed tags of every item whose title equals the value exactly. Each tag
     * appears once, in the order first seen, and the list is empty when nothing matches.
     */
    public List<String> getItemNames(String value) {
        List<String> values = new ArrayList<>();
        if (items != null) {
            for (ItemData item : items) {
                if (!TextUtils.isEmpty(item.getTitle()) && item.getTitle().equals(value)
                        && item.getTags() != null && !item.getTags().isEmpty()) {
                    for (String tag : item.getTags()) {
                        if (!TextUtils.isEmpty(tag) && !values.contains(tag.trim())) {
                            values.add(tag.trim());
                        }
                    }
                }
            }
        }
        return values;
    }

    /**
     * Maps the term's charge factor to interestPeriod and its time period to termPeriod, the same
     * mapping saveInterestTerm uses, then toggles the panel.
     */
    public void applyInterestTerm(InterestTerm term) {
        interest = term.getInterestRate() + "";
        termCount = term.getMinimumTerm() + "";
        interestPeriod = term.getChargeFactor();
        termPeriod = term.getTimePeriod();
        togglePanel();
    }

    /**
     * Applies a calculator key to the amount expression and validates the result.
     */
    public void updateAmount(String operation) {
        // The key is applied to the current amount text.
        String expression = CalculatorHelper.applyKey(text_amount_counter.getValue(), operation);
        text_amount_counter.setValue(expression);
        if (!TextUtils.isEmpty(expression)) {
            double value;
            // After "=" the expression is parsed directly as a number; any other key evaluates the
            // expression.
            if (operation.equalsIgnoreCase("=")) {
                value = Double.valueOf(expression);
            } else {
                value = CalculatorHelper.evaluate(expression);
            }
            rawAmount = value;
            // Accepts 0 up to 1E09 inclusive, except 0 for an existing party. The result line shows
            // only for an expression with an operator; for example "100+50" shows 150.
            if (value >= 0.0 && value <= 1E09
                    && !(value == 0.0 && NameCache.getInstance().containsName(text_party_name.getValue()))) {
                amount = value;
                txt_account_error.setValue(StatusCode.SUCCESS);
                if (expression.contains("+") || expression.contains("-") || expression.contains("X"))
                    text_amount_result.setValue(AmountFormatter.formatAmount(value, false));
                else
                    text_amount_result.setValue("");
            } else {
                amount = 0.0;
                text_amount_result.setValue("");
                // The error is chosen in this order: zero for a known party, then above the limit,
                // then anything else such as a negative value. For example, 2000000000 gives
                // MAX_LIMIT and -5 gives INVALID.
                if (value == 0.0 && NameCache.getInstance().containsName(text_party_name.getValue()))
                    txt_account_error.setValue(StatusCode.ERROR_TRANSACTION_AMOUNT_ZERO);
                else if (value > 1E09)
                    txt_account_error.setValue(StatusCode.ERROR_TRANSACTION_AMOUNT_MAX_LIMIT);
                else
                    txt_account_error.setValue(StatusCode.ERROR_TRANSACTION_AMOUNT_INVALID);
            }
        } else {
            // An empty expression sets the amount to zero; this is an error only for a party that
            // already exists.
            amount = 0.0;
            rawAmount = 0.0;
            text_amount_result.setValue("");
            if (NameCache.getInstance().containsName(text_party_name.getValue()))
                txt_account_error.setValue(StatusCode.ERROR_TRANSACTION_AMOUNT_EMPTY);
            else
                txt_account_error.setValue(StatusCode.SUCCESS);
        }
    }

    public boolean isKnownAccount(String account) {
        return !TextUtils.isEmpty(account) && NameCache.getInstance().findByName(account) != null;
    }

    public void setLoaded(boolean load) {
        loaded = load;
    }

    public void setUnitInput(int input) {
        unitInput = input;
    }

    public void setPeriodInput(int input) {
        period = input;
    }

    /**
     * Takes the day from the given text and keeps the current time of day.
     */
    public void setTransactionDate(String input) {
        // The result is the parsed day at the current hour, minute, second and millisecond, in the
        // default time zone.
        Date date = DateUtils.parseDate(input);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Calendar now = Calendar.getInstance();
        now.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        now.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        now.set(Calendar.DATE, cal.get(Calendar.DATE));
        startDate = now.getTime();
    }

    public double getBalance() {
        return balance;
    }

    public List<ItemData> getAccountItems() {
        return items;
    }

    public LiveData<String> getExpressionResult() {
        return text_amount_result;
    }

    public Bitmap getReceipt() {
        return image;
    }

    public String getTermCount() {
        return termCount;
    }

    public int getTermPeriod() {
        return termPeriod;
    }

    public double getPaidAmount() {
        // The fee plus the first element of computeInterestNow, cast to Double, so loan must be
        // loaded.
        return extra + (Double) Transaction.computeInterestNow(loan).first;
    }

    public MutableLiveData<StatusCode> getTermResult() {
        return term_error;
    }

    public double getDueAmount() {
        return due;
    }

    public String getInterestAmount() {
        return interest;
    }

    public MutableLiveData<StatusCode> getInterestResult() {
        return interest_error;
    }

    public LiveData<List<InterestTerm>> getInterestTermsData() {
        return termData;
    }

    public int getInterestPeriod() {
        return interestPeriod;
    }

    public LiveData<StatusCode> getAmountError() {
        return txt_account_error;
    }

    public LiveData<StatusCode> getAccountError() {
        return txt_account_name_error;
    }

    public LiveData<StatusCode> getDescriptionError() {
        return txt_phone_error;
    }

    public LiveData<String> getAmountText() {
        return text_amount_counter;
    }

}
