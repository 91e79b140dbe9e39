/*
 * Screen for entering a new transaction on the shared transaction form. readIntentExtras sets the
 * transaction type and click source, then either preselects a party or loads defaults, and can
 * prefill a settlement amount and note. initViews restyles the save button and adds a watcher on
 * the amount input that reveals the secondary fields only once an amount is typed. Save validates,
 * saves and finishes with a result flag asking the caller to collect payment details, at most once
 * per install. observeViewModel sends each share message built by the view model and rebuilds it
 * when the sum changes.
 */
package in.android.vcredit.ui.transaction.addTransaction;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.TransactionType;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.sync.changelog.remote.model.SendSMSRequest;
import in.android.vcredit.ui.h.TransactionFormActivity;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.SmsSender;
import in.android.vcredit.util.StatusCode;

public class AddTransactionActivity extends TransactionFormActivity implements View.OnClickListener {

    /**
     * Stays empty unless the intent carries both a transaction type and a CLICK_SOURCE extra; it
     * is sent with both the cancel and the save analytics events.
     */
    String clickSource = "";

    @Override
    public void onBackPressed() {
        ShareHelper.hideKeyboard(this);
        // The cancel event is logged before super.onBackPressed, while the view model still holds
        // the chosen transaction type.
        AnalyticsTracker.trackEventValues("TRANSACTION_ADD_BUTTON_CLICKED_CANCEL",
                TransactionType.fromValue(viewModel.getStatus()).getName(false),
                "CLICK_SOURCE", clickSource);
        super.onBackPressed();
        // Uses the same slide-down exit as finishWithResult, so closing by back and by save looks
        // alike.
        overridePendingTransition(R.anim.stay_right_there, R.anim.activity_slide_down);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                if (viewModel.validateAll(false)) {
                    StatusCode statusCode = viewModel.saveTransaction();
                    showError(statusCode);
                    // A transaction save and a party save both count as success; any other code is
                    // only shown by showError and the form stays open.
                    if (statusCode == StatusCode.ERROR_TXN_SAVE_SUCCESS || statusCode == StatusCode.ERROR_PARTY_SAVE_SUCCESS) {
                        long days = viewModel.getLoanDays();
                        // The prompt flag is true only when no bank details exist, the loan runs 5
                        // days or more, and the prompt was never shown. For example, a 7-day loan
                        // with no bank details gives true the first time and false afterwards,
                        // because the preference is set before finishing.
                        if (!SettingsCache.getInstance().hasBankDetails() && 5L <= days &&
                                !AppPreferences.getInstance().getBoolean("SP_COLLECT_PAYMENT_DIALOG_SHOWN", false)) {
                            AppPreferences.getInstance().setBoolean("SP_COLLECT_PAYMENT_DIALOG_SHOWN", true);
                            finishWithResult(v, true);
                        } else {
                            finishWithResult(v, false);
                        }
                        // Only a transaction save bumps the unsynced count, not a party save;
                        // finish() does not stop this code, so the count still runs after
                        // finishWithResult.
                        if (statusCode == StatusCode.ERROR_TXN_SAVE_SUCCESS)
                            AppPreferences.getInstance().incrementUnsyncedTransactionCount();
                    }
                }
                break;
            case R.id.ivBack:
            case R.id.viewToolbar:
                onBackPressed();
                break;
        }
        // The parent handles every click after this switch, including a save that has already
        // finished the screen.
        super.onClick(v);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Only while no party is selected (id below 1) does resume reset the keyboard: it is
            // hidden if the amount field has focus, otherwise shown.
            if (viewModel.getAccountId() < 1) {
                if (expressionInput != null && expressionInput.hasFocus())
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                else
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        } catch (Exception e) {
            // A failure while changing the window input mode is recorded and does not stop the
            // screen.
            CrashReporter.recordException(e);
        }
    }

    /**
     * The boolean is returned to the caller under extra_ask_for_payment_details with RESULT_OK.
     */
    private void finishWithResult(View v, boolean isPartyNamePhoneVisible) {
        ShareHelper.hideKeyboard(this);
        // Any exception while building the save event is printed and ignored, so the result is
        // still set and the screen still closes.
        try {
            AnalyticsTracker.trackEventValues("TRANSACTION_ADD_BUTTON_CLICKED_SAVE",
                    TransactionType.fromValue(viewModel.getStatus()).getName(false),
                    "TRANSACTION_AMOUNT", viewModel.getFormattedAmount() != null ? viewModel.getFormattedAmount() : "0",
                    "IS_SETTLE_FULLY", viewModel.isAmountSet() ? "true" : "false",
                    "PARTY_ID", String.valueOf(viewModel.getAccountId()),
                    "CLICK_SOURCE", clickSource,
                    "TRANSACTION_DATE", dateInput.getText().toString(),
                    "PARTY_NAME", viewModel.getAccountName().getValue());
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        Intent intent = new Intent();
        intent.putExtra("extra_ask_for_payment_details", isPartyNamePhoneVisible);
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.stay_right_there, R.anim.activity_slide_down);
    }

    @Override
    protected void initViews() {
        super.initViews();

        saveAndNewButton.setVisibility(View.GONE);
        // The cast requires the save button's parent to be a LinearLayout. The 24 margins are raw
        // pixels, since LayoutParams margins are in pixels.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) saveButton.getLayoutParams();
        params.topMargin = 24;
        params.leftMargin = 24;
        params.rightMargin = 24;
        params.bottomMargin = 24;
        saveButton.setLayoutParams(params);
        saveButton.setTextColor(ContextCompat.getColor(this, R.color.white));
        saveButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_btn_blue));
        // With a note already present, amount, party name and date are locked and the note field
        // takes focus. Otherwise, the party name can be edited only when no account is selected.
        if (!TextUtils.isEmpty(viewModel.getNote().getValue())) {
            addNoteText.setVisibility(View.GONE);
            noteLayout.setVisibility(View.VISIBLE);
            expressionLayout.setEnabled(false);
            partyNameLayout.setEnabled(false);
            dateInput.setEnabled(false);
            noteLayout.getEditText().requestFocus();
        } else {
            addNoteText.setVisibility(View.VISIBLE);
            noteLayout.setVisibility(View.GONE);
            expressionLayout.setEnabled(true);
            partyNameLayout.setEnabled(!viewModel.isAccountSelected());
            dateInput.setEnabled(true);
        }
        expressionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty amount hides all secondary fields. A non-empty amount shows the photo
                // or its button, the note or its link, the date, the phone field for new parties,
                // and the interest term when enabled.
                if (!TextUtils.isEmpty(s)) {
                    if (viewModel.getReceipt() != null) {
                        addPhotoButton.setVisibility(View.GONE);
                        txnImage.setVisibility(View.VISIBLE);
                    } else {
                        addPhotoButton.setVisibility(View.VISIBLE);
                        txnImage.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(viewModel.getNote().getValue())) {
                        addNoteText.setVisibility(View.GONE);
                        noteLayout.setVisibility(View.VISIBLE);
                    } else {
                        addNoteText.setVisibility(View.VISIBLE);
                        noteLayout.setVisibility(View.GONE);
                    }
                    String partyName = partyNameInput.getText().toString();
                    // The phone field appears only for a typed name that matches no known account;
                    // an empty or known name hides it.
                    if (!TextUtils.isEmpty(partyName) && !viewModel.isKnownAccount(partyName)) {
                        phoneLayout.setVisibility(View.VISIBLE);
                    } else {
                        phoneLayout.setVisibility(View.GONE);
                    }
                    dateInput.setVisibility(View.VISIBLE);
                    interestTermLayout.setVisibility(viewModel.isEnabled() ? View.VISIBLE : View.GONE);
                } else {
                    addPhotoButton.setVisibility(View.GONE);
                    txnImage.setVisibility(View.GONE);
                    dateInput.setVisibility(View.GONE);
                    addNoteText.setVisibility(View.GONE);
                    noteLayout.setVisibility(View.GONE);
                    phoneLayout.setVisibility(View.GONE);
                    interestTermLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("_extra_txn_type")) {
                int statusCode = intent.getIntExtra("_extra_txn_type", 3);
                viewModel.setStatus(statusCode);
                // The click source is read only inside the transaction-type branch, so it is
                // ignored when no type extra is sent.
                if (intent.hasExtra("CLICK_SOURCE")) {
                    clickSource = intent.getStringExtra("CLICK_SOURCE");
                }
            }
            if (intent.hasExtra("EXTRA_IS_ADD_PARTY_FLOW")) {
                boolean isAddPartyFlow = intent.getBooleanExtra("EXTRA_IS_ADD_PARTY_FLOW", false);
                viewModel.setTermSelected(isAddPartyFlow);
            }
            // With a party id, the keyboard starts hidden and that account is selected, using -1
            // if the extra is not an int. Without one, the keyboard starts visible and the view
            // model loads its defaults.
            if (intent.hasExtra("_extra_party_id")) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                int partyId = getIntent().getIntExtra("_extra_party_id", -1);
                viewModel.selectAccount(partyId);
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                viewModel.loadDefaults();
            }
            // A balance extra prefills the amount with that balance and the note with the
            // settlement text, which initViews then treats as a locked entry.
            if (intent.hasExtra("_extra_party_balance")) {
                double balance = getIntent().getDoubleExtra("_extra_party_balance", 0);
                viewModel.setAmount(balance);
                viewModel.setNote(getString(R.string.settlement_of_account));
            }
        }
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        // Every share message the view model emits is handed straight to SmsSender.sendMessage.
        viewModel.getShareMessage().observe(this, new Observer<SendSMSRequest.MessageModel>() {
            @Override
            public void onChanged(SendSMSRequest.MessageModel messageModel) {
                SmsSender.sendMessage(messageModel);
            }
        });
        // After a save the party's pending interest is loaded; with it the share message is built
        // on the refreshed balance.
        viewModel.getSumLiveData().observe(this, new Observer<Double>() {
            @Override
            public void onChanged(Double amount) {
                viewModel.prepareShareMessage(amount);
            }
        });
        viewModel.getEnabled().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visible) {
                // The interest term shows only when enabled and the amount text is non-empty, the
                // same rule the amount watcher applies.
                interestTermLayout.setVisibility(visible && !TextUtils.isEmpty(expressionInput.getText().toString()) ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        // Uses the same layout as the edit screen; only the code above changes its controls.
        return R.layout.activity_add_transaction;
    }

}
