/*
 * Screen for viewing, editing or deleting an existing transaction on the shared transaction form.
 * It opens in a read-only loaded state: fields are disabled, the two buttons read Edit and Delete,
 * and a payment status panel appears for linked transactions. The first Save tap clears the loaded
 * flag and unlocks the form, relabelling the buttons Save and Cancel. After that, Save validates
 * and updates the transaction, and the second button just closes. The view model's loaded flag is
 * the shared state that decides what both buttons do.
 */
package in.android.vcredit.ui.transaction.editTransaction;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.constants.TransactionType;
import in.android.vcredit.ui.f.TxnHistoryBottomSheet;
import in.android.vcredit.ui.h.TransactionFormActivity;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;

public class EditTransactionActivity extends TransactionFormActivity {
    /**
     * Used for back, a successful update and a confirmed delete, so each closes with the keyboard
     * hidden and the same animation.
     */
    private void closeScreen() {
        ShareHelper.hideKeyboard(this);
        finish();
        overridePendingTransition(R.anim.stay_right_there, R.anim.activity_slide_down);
    }

    private void showTransactionStatus() {
        // The view model's payment status is replaced by OVERDUE whenever isOverdue() is true,
        // whatever status it held.
        AppConstants.TxnStatus txnStatus = viewModel.getPaymentStatus();
        // The history link gets its click listener here but starts hidden.
        showHistoryText.setOnClickListener(this);
        showHistoryText.setVisibility(View.GONE);
        if (viewModel.isOverdue())
            txnStatus = AppConstants.TxnStatus.OVERDUE;
        String status = getString(txnStatus.getTextResId());
        String text = getString(R.string.payment_status, status);
        SpannableString spannableString = new SpannableString(text);
        // Only the status word at the end of the text is coloured. For a 20-character text and a
        // 4-character status, the span runs from 16 to 20, so the formatted string must end with
        // the status.
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, txnStatus.getColorResId())), text.length() - status.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        paymentStatusText.setVisibility(View.VISIBLE);
        paymentStatusText.setText(spannableString);
        receivedAmountText.setVisibility(View.VISIBLE);
        // Statuses 3 and 1 use the received label for the rate amount; any other status uses the
        // used label.
        if (viewModel.getStatus() == 3 || viewModel.getStatus() == 1) {
            receivedAmountText.setText(getString(R.string.label_received_with_value, AmountFormatter.formatAmount(viewModel.getRate())));
        } else {
            receivedAmountText.setText(getString(R.string.label_used_with_value, AmountFormatter.formatAmount(viewModel.getRate())));
        }
        balanceText.setVisibility(View.VISIBLE);
        balanceText.setText(getString(R.string.label_balance_with_value, AmountFormatter.formatAmount(viewModel.getBalance())));
        // PAID, USED and PARTIAL show paid interest only when it is non-zero. UNPAID and UNUSED
        // hide all three interest lines. OVERDUE also shows the pending line from getPaidAmount()
        // when non-zero, plus the overdue text.
        if (txnStatus.equals(AppConstants.TxnStatus.PAID) || txnStatus.equals(AppConstants.TxnStatus.USED)) {
            receivedInterestText.setVisibility(viewModel.getDueAmount() != 0 ? View.VISIBLE : View.GONE);
            receivedInterestText.setText(getString(R.string.label_paid_interest_with_value, AmountFormatter.formatAmount(viewModel.getDueAmount())));
            pendingInterestText.setVisibility(View.GONE);
            overdueText.setVisibility(View.GONE);
        } else if (txnStatus.equals(AppConstants.TxnStatus.UNPAID) || txnStatus.equals(AppConstants.TxnStatus.UNUSED)) {
            receivedInterestText.setVisibility(View.GONE);
            pendingInterestText.setVisibility(View.GONE);
            overdueText.setVisibility(View.GONE);
        } else if (txnStatus.equals(AppConstants.TxnStatus.PARTIAL)) {
            receivedInterestText.setVisibility(viewModel.getDueAmount() != 0 ? View.VISIBLE : View.GONE);
            receivedInterestText.setText(getString(R.string.label_paid_interest_with_value, AmountFormatter.formatAmount(viewModel.getDueAmount())));
            pendingInterestText.setVisibility(View.GONE);
            overdueText.setVisibility(View.GONE);
        } else if (txnStatus.equals(AppConstants.TxnStatus.OVERDUE)) {
            receivedInterestText.setVisibility(viewModel.getDueAmount() != 0 ? View.VISIBLE : View.GONE);
            receivedInterestText.setText(getString(R.string.label_paid_interest_with_value, AmountFormatter.formatAmount(viewModel.getDueAmount())));
            pendingInterestText.setVisibility(viewModel.getPaidAmount() != 0 ? View.VISIBLE : View.GONE);
            pendingInterestText.setText(getString(R.string.label_pending_interest_with_value, AmountFormatter.formatAmount(viewModel.getPaidAmount())));
            overdueText.setVisibility(View.VISIBLE);
            // getTermPeriod() indexes the option_period array, so it must be within that array's
            // bounds or this line throws.
            overdueText.setText(getString(R.string.label_overdue_by_with_value, viewModel.getOverdueDays(),
                    getResources().getStringArray(R.array.option_period)[viewModel.getTermPeriod()]));
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Every input starts disabled and the interest term is dimmed to 0.7, so the transaction
        // can be viewed but not changed.
        partyNameLayout.setEnabled(false);
        partyNameInput.dismissDropDown();
        phoneLayout.setEnabled(false);
        phoneLayout.setVisibility(View.GONE);
        expressionLayout.setEnabled(false);
        noteLayout.setEnabled(false);
        dateInput.setEnabled(false);
        addPartyButton.setVisibility(View.GONE);
        interestTermLayout.setAlpha(0.7f);
        selectedInterestTermText.setEnabled(false);
        addNoteText.setEnabled(false);
        addPhotoButton.setEnabled(false);
        txnImage.setEnabled(false);
        if (!TextUtils.isEmpty(viewModel.getNote().getValue())) {
            addNoteText.setVisibility(View.GONE);
            noteLayout.setVisibility(View.VISIBLE);
        } else {
            addNoteText.setVisibility(View.VISIBLE);
            noteLayout.setVisibility(View.GONE);
        }
        if (viewModel.getReceipt() != null) {
            addPhotoButton.setVisibility(View.GONE);
            txnImage.setVisibility(View.VISIBLE);
            txnImage.setImageBitmap(viewModel.getReceipt());
        } else {
            addPhotoButton.setVisibility(View.VISIBLE);
            txnImage.setVisibility(View.GONE);
        }
        calculatorRecycler.setVisibility(View.GONE);
        // In the loaded state the second button acts as Delete and the save button as Edit,
        // matching the branches in onClick.
        saveAndNewButton.setText(getString(R.string.text_btn_delete));
        saveButton.setText(getString(R.string.text_btn_edit));
        // The status panel is built only for linked transactions.
        if (viewModel.isLinked())
            showTransactionStatus();
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click before the switch.
        ShareHelper.hideKeyboard(this);
        switch (v.getId()) {
            case R.id.btnSave:
                // The first Save tap only switches to edit mode. Amount and date stay locked when
                // isAmountSet() is true. The party name layout is not re-enabled here, and since
                // expressionLayout requests focus last, it ends up holding focus.
                if (viewModel.isLoaded()) {
                    viewModel.setLoaded(false);
                    if (viewModel.isAmountSet()) {
                        expressionLayout.setEnabled(false);
                        dateInput.setEnabled(false);
                    } else {
                        expressionLayout.setEnabled(true);
                        dateInput.setEnabled(true);
                    }
                    phoneLayout.setEnabled(true);
                    addPartyButton.setVisibility(View.GONE);
                    noteLayout.setEnabled(true);
                    txnImage.setEnabled(true);
                    addPhotoButton.setEnabled(true);
                    addNoteText.setEnabled(true);
                    saveAndNewButton.setText(getString(R.string.text_btn_cancel));
                    saveButton.setText(getString(R.string.text_btn_save));
                    interestTermLayout.setAlpha(1);
                    selectedInterestTermText.setEnabled(true);
                    partyNameInput.requestFocus();
                    paymentStatusText.setVisibility(View.GONE);
                    receivedAmountText.setVisibility(View.GONE);
                    balanceText.setVisibility(View.GONE);
                    pendingInterestText.setVisibility(View.GONE);
                    receivedInterestText.setVisibility(View.GONE);
                    overdueText.setVisibility(View.GONE);
                    showHistoryText.setVisibility(View.GONE);
                    expressionLayout.requestFocus();
                    calculatorRecycler.setVisibility(View.VISIBLE);
                } else {
                    // Only an update success closes the screen; any other status is shown and the
                    // form stays in edit mode.
                    if (viewModel.validateAll(true)) {
                        AnalyticsTracker.trackEventValues("TRANSACTION_EDIT_BUTTON_CLICKED_EDIT",
                                TransactionType.fromValue(viewModel.getStatus()).getName(false),
                                "TRANSACTION_AMOUNT", viewModel.getFormattedAmount() != null ? viewModel.getFormattedAmount() : "0",
                                "IS_SETTLE_FULLY", viewModel.isAmountSet() ? "true" : "false");
                        StatusCode statusCode = viewModel.buildTransaction();
                        showError(statusCode);
                        if (statusCode == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
                            closeScreen();
                        }
                    }
                }
                break;
            case R.id.ivBack:
            case R.id.viewToolbar:
                onBackPressed();
                break;
            case R.id.btnSaveAndNew:
                // In the loaded state this button deletes after a Yes confirmation; in edit mode
                // it acts as Cancel and simply closes.
                if (viewModel.isLoaded()) {
                    DialogHelper.showAlertDialog(this, getString(R.string.delete_transaction),
                            getString(R.string.are_you_sure_you_want_to_delete_transaction), getString(R.string.yes),
                            getString(R.string.no), new DialogHelper.DialogActionListener() {
                                @Override
                                public void onPrimaryClick() {
                                    AnalyticsTracker.trackEventValues("TRANSACTION_EDIT_BUTTON_CLICKED_DELETE_CONFIRMED",
                                            TransactionType.fromValue(viewModel.getStatus()).getName(false),
                                            "TRANSACTION_AMOUNT", viewModel.getFormattedAmount() != null ? viewModel.getFormattedAmount() : "0",
                                            "IS_SETTLE_FULLY", viewModel.isAmountSet() ? "true" : "false");
                                    StatusCode statusCode = viewModel.deleteTransaction();
                                    showError(statusCode);
                                    if (statusCode == StatusCode.ERROR_TXN_DELETE_SUCCESS)
                                        closeScreen();
                                }

                                // Choosing No leaves the transaction and the screen unchanged.
                                @Override
                                public void onSecondaryClick() {
                                }
                            });
                } else {
                    onBackPressed();
                }
                break;
            case R.id.tvShowHistory:
                // Opens the history sheet for this loan id and status.
                TxnHistoryBottomSheet.newInstance(viewModel.getLoanId(), viewModel.getStatus()).show(getSupportFragmentManager(), "PaymentHistoryFragment");
                break;
        }
        // The parent handles every click after this switch.
        super.onClick(v);
    }

    @Override
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // The source defaults to 1 when no int CLICK_SOURCE is sent. A source of 1 is logged
            // as the transaction list screen, and any other value as the party details screen.
            int source = 1;
            if (intent.hasExtra("CLICK_SOURCE")) {
                source = getIntent().getIntExtra("CLICK_SOURCE", 1);
            }
            if (intent.hasExtra("_extra_txn_id")) {
                int loanId = getIntent().getIntExtra("_extra_txn_id", -1);
                // The event's transaction type is read from getStatus() after loadLoan is called
                // with the id, or -1 when the extra is not an int.
                viewModel.loadLoan(loanId, source);
                AnalyticsTracker.trackClick("TRANSACTION_EDIT_SCREEN_OPEN",
                        TransactionType.fromValue(viewModel.getStatus()).getName(false),
                        source == 1 ? "TRANSACTION_LIST_SCREEN" : "PARTY_DETAILS_SCREEN");
            }
        }
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        viewModel.getEnabled().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visible) {
                // Unlike the add screen, visibility follows the enabled flag alone, because the
                // amount is already filled here.
                interestTermLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        // Uses the same layout as the add screen; initViews above relabels and locks its controls.
        return R.layout.activity_add_transaction;
    }
}
