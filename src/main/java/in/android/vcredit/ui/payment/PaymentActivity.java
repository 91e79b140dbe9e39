/*
 * Lets the user enter and save payment details, either a bank account number with its IFSC code or
 * a UPI id, and view, copy, edit, delete or share them. Two view-model LiveData values drive the
 * layout: detailsAvailable switches between the input cards and the view card, and paymentMode (1
 * for bank, anything else for UPI) picks which fields appear. Text watchers push each edit into
 * the view model and clear that field's error, and the view model's error LiveData sets errors
 * back on the fields. Generate validates, saves only when something changed, and then leaves the
 * screen with RESULT_OK.
 */
package in.android.vcredit.ui.payment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;

import in.android.vcredit.R;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.ui.e.BaseActivity;

public class PaymentActivity extends BaseActivity<PaymentDetailsViewModel> {

    private TextView titleView, otherOptionView, infoBoxView, paymentLinkLabel, bankTitleView, ifscText, bankAccountText,
            upiText;
    private CardView infoCard, inputCard, viewCard, shareCard;
    private ConstraintLayout paymentLinkLayout;
    private ImageView copyIcon, editIcon, deleteIcon;
    private TextInputLayout bankAccountLayout, ifscLayout, upiLayout;
    private EditText bankAccountInput, ifscInput, upiInput;
    private Button generateButton;
    private Group bankGroup;

    /**
     * When SettingsCache has no payment link stored, calls ShareHelper.createReferralLink with a
     * UPI link built for amount 0.0.
     */
    private void checkBankDetails() {
        if (TextUtils.isEmpty(SettingsCache.getInstance().getPaymentLink())) {
            ShareHelper.createReferralLink(this, ShareHelper.buildUpiLink(0.0));
        }
    }

    @Override
    protected void initViewModel() {
        // Scoped to this activity through ViewModelProviders, so the same instance is returned
        // while the activity lives.
        viewModel = ViewModelProviders.of(this).get(PaymentDetailsViewModel.class);
    }

    @Override
    protected void initViews() {
        super.initViews();

        setToolbarTitle(getString(R.string.title_activity_collect_payment));
        setLanguageSelectorVisible(false);
        setReminderVisible(false);
        setShareVisible(false);

        infoCard = (CardView) findViewById(R.id.cvInfo);
        inputCard = (CardView) findViewById(R.id.cvInput);
        viewCard = (CardView) findViewById(R.id.cvView);

        paymentLinkLayout = (ConstraintLayout) findViewById(R.id.lytPaymentLink);
        paymentLinkLabel = (TextView) findViewById(R.id.tvPaymentLinkLabel);

        titleView = (TextView) findViewById(R.id.tvTitle);
        otherOptionView = (TextView) findViewById(R.id.tvOtherOption);
        infoBoxView = (TextView) findViewById(R.id.tvInfoBox);
        TextView paymentLink = (TextView) findViewById(R.id.tvPaymentLink);
        copyIcon = (ImageView) findViewById(R.id.ivCopy);
        editIcon = (ImageView) findViewById(R.id.ivEdit);
        deleteIcon = (ImageView) findViewById(R.id.ivDelete);

        bankTitleView = (TextView) findViewById(R.id.tvBankDetailsTitle);
        bankGroup = (Group) findViewById(R.id.groupBankDetails);
        ifscText = (TextView) findViewById(R.id.tvIFSCCode);
        bankAccountText = (TextView) findViewById(R.id.tvBankAccountNumber);
        upiText = (TextView) findViewById(R.id.tvUpiVpa);

        bankAccountLayout = (TextInputLayout) findViewById(R.id.tilBankAccount);
        ifscLayout = (TextInputLayout) findViewById(R.id.tilIFSCCode);
        upiLayout = (TextInputLayout) findViewById(R.id.tilUpiId);

        bankAccountInput = (EditText) findViewById(R.id.etBankAccount);
        ifscInput = (EditText) findViewById(R.id.etIFSCCode);
        upiInput = (EditText) findViewById(R.id.etUpiId);
        generateButton = (Button) findViewById(R.id.btnGenerateLink);
        shareCard = (CardView) findViewById(R.id.btnSharePaymentLink);

        otherOptionView.setOnClickListener(this);
        deleteIcon.setOnClickListener(this);
        editIcon.setOnClickListener(this);
        copyIcon.setOnClickListener(this);
        generateButton.setOnClickListener(this);
        shareCard.setOnClickListener(this);

        // Also fires when code calls setText on the field, as in updateLinkState and the delete
        // handler, so those calls write into the view model too.
        bankAccountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No impl
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No impl
            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewModel.setAccountNumber(editable.toString());
                bankAccountLayout.setErrorEnabled(false);
                bankAccountLayout.setError("");
            }
        });
        ifscInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No impl
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No impl
            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewModel.setIfscCode(editable.toString());
                ifscLayout.setErrorEnabled(false);
                ifscLayout.setError("");
            }
        });

        upiInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No impl
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No impl
            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewModel.setUpiId(editable.toString());
                upiLayout.setErrorEnabled(false);
                upiLayout.setError("");
            }
        });
        // Reads the view-model fields directly, so loadSavedDetails must already have filled them
        // with non-null strings before initViews runs.
        bankAccountText.setText(viewModel.accountNumber);
        ifscText.setText(viewModel.ifscCode);
        upiText.setText(viewModel.upiId);
        // The Boolean is unboxed here, so detailsAvailable must already hold a value.
        updateLinkState(viewModel.getDetailsAvailable().getValue());
    }

    @Override
    public void onBackPressed() {
        // Always returns RESULT_OK, including when a successful save closes the screen.
        ShareHelper.hideKeyboard(this);
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvOtherOption:
                // Only flips the mode; the paymentMode observer then swaps the visible fields.
                viewModel.togglePaymentMode();
                break;

            case R.id.btnGenerateLink:
                // Nothing happens here when validation fails.
                if (viewModel.validateDetails()) {
                    if (viewModel.isDetailsChanged()) {
                        AnalyticsTracker.trackSimpleEvent("PAYMENT_GENERATE_PAYMENT_LINK");
                        StatusCode statusCode = viewModel.saveSelectedDetails();
                        // After onBackPressed returns, checkBankDetails and the toast still run in
                        // this method. Any other status shows its message and the screen stays
                        // open.
                        if (statusCode == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                            onBackPressed();
                            checkBankDetails();
                            Toast.makeText(this, getString(R.string.payment_details_saved_successfully), Toast.LENGTH_SHORT).show();
                        }
                        else Toast.makeText(this, statusCode.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        // Valid but unchanged details are not saved; the screen just switches back
                        // to the view card.
                        viewModel.setDetailsAvailable(true);
                        Toast.makeText(this, getString(R.string.no_changes_made), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btnSharePaymentLink:
                // Opens the share screen with CLICK_SOURCE set to SIDE_PANEL, using a slide-up
                // transition.
                Intent intent = new Intent(this, SharePaymentDetailsActivity.class);
                intent.putExtra("CLICK_SOURCE", "SIDE_PANEL");
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
                break;
            case R.id.ivCopy:
                AnalyticsTracker.trackSimpleEvent("PAYMENT_LINK_CLICKED_COPY");
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the payment link from SettingsCache, not the bank or UPI fields.
                ClipData clip = ClipData.newPlainText(getString(R.string.upi_payment_link_label), SettingsCache.getInstance().getPaymentLink());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                break;
            case R.id.ivDelete:
                // payment mode 1 is bank details, any other mode is UPI
                DialogHelper.showAlertDialog(this, getString(R.string.label_warning),
                        getString(viewModel.getPaymentMode().getValue() == 1 ? R.string.message_sure_to_delete_bank_details :
                                R.string.message_sure_to_delete_upi_link),
                        getString(R.string.text_btn_delete),
                        getString(R.string.text_btn_cancel), new DialogHelper.DialogActionListener() {
                            @Override
                            public void onPrimaryClick() {
                                // Confirming calls saveDetails. Only on success are the inputs
                                // cleared (which also pushes "" to the view model through the
                                // watchers) and the input cards shown again.
                                StatusCode statusCode = viewModel.saveDetails();
                                if (statusCode == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                                    bankAccountInput.setText("");
                                    ifscInput.setText("");
                                    upiInput.setText("");
                                    viewModel.setDetailsAvailable(false);
                                }
                                else {
                                    showError(statusCode);
                                }
                            }

                            @Override
                            public void onSecondaryClick() {

                            }
                        });
                break;
            case R.id.ivEdit:
                // Shows the input cards, which updateLinkState already filled with the stored
                // values.
                viewModel.setDetailsAvailable(false);
                break;
            default:
                break;
        }
        // Runs after the switch so the base activity still sees every click.
        super.onClick(view);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_payment;
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void readIntentExtras() {
        // Ignores the intent and loads the saved details into the view model.
        viewModel.loadSavedDetails();
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        // Every change of detailsAvailable re-runs updateLinkState, and every change of
        // paymentMode re-runs updatePaymentMode.
        viewModel.getDetailsAvailable().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean detailsShowing) {
                updateLinkState(detailsShowing);
            }
        });
        viewModel.getPaymentMode().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer paymentMode) {
                updatePaymentMode(paymentMode);
            }
        });
        viewModel.getAccountNumberError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                // Each error observer turns the error on with the status message. The matching
                // watcher turns it off again at the next edit.
                bankAccountLayout.setErrorEnabled(true);
                bankAccountLayout.setError(statusCode.getMessage());
            }
        });
        viewModel.getIfscError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                ifscLayout.setErrorEnabled(true);
                ifscLayout.setError(statusCode.getMessage());
            }
        });
        viewModel.getUpiError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                upiLayout.setErrorEnabled(true);
                upiLayout.setError(statusCode.getMessage());
            }
        });
        // The button follows the emitted save-enabled value.
        viewModel.getSaveEnabled().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean enabled) {
                generateButton.setEnabled(enabled);
            }
        });
    }

    /**
     * Has four cases. In the view card, mode 1 shows the bank rows and hides the UPI row, and any
     * other mode does the reverse; each sets bankTitleView. In input mode, it sets titleView,
     * shows the matching input fields, focuses the first one, offers the other mode as underlined
     * text and sets the button label. Unboxes detailsAvailable, so that value must be set.
     */
    private void updatePaymentMode(int mode) {
        if (mode == 1) {
            if (viewModel.getDetailsAvailable().getValue()) {
                bankTitleView.setText(getString(R.string.label_bank_details));
                upiText.setVisibility(View.GONE);
                bankGroup.setVisibility(View.VISIBLE);
            } else {
                titleView.setText(getString(R.string.label_enter_bank_details));
                ifscLayout.setVisibility(View.VISIBLE);
                bankAccountLayout.setVisibility(View.VISIBLE);
                upiLayout.setVisibility(View.GONE);
                bankAccountInput.requestFocus();
                SpannableString content = new SpannableString(getString(R.string.label_enter_upi_id_vpa));
                // The underline covers the whole label, from 0 to its length, so the switch text
                // reads as a link.
                content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                otherOptionView.setText(content);
                generateButton.setText(getString(R.string.label_generate_upi_link));
                infoBoxView.setVisibility(View.VISIBLE);
            }
        } else {
            if (viewModel.getDetailsAvailable().getValue()) {
                bankTitleView.setText(getString(R.string.hint_upi_id));
                upiText.setVisibility(View.VISIBLE);
                bankGroup.setVisibility(View.GONE);
            } else {
                titleView.setText(getString(R.string.label_enter_upi_id_vpa));
                ifscLayout.setVisibility(View.GONE);
                bankAccountLayout.setVisibility(View.GONE);
                upiLayout.setVisibility(View.VISIBLE);
                upiInput.requestFocus();
                SpannableString content = new SpannableString(getString(R.string.label_enter_bank_details));
                content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                otherOptionView.setText(content);
                generateButton.setText(getString(R.string.label_save_upi_link));
                infoBoxView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In both branches the payment link row and its label are hidden.
     */
    private void updateLinkState(boolean linkAvailable) {
        if (linkAvailable) {
            // The view branch does not call updatePaymentMode, so the bank or UPI rows of the view
            // card keep whatever the last mode update set.
            infoCard.setVisibility(View.GONE);
            inputCard.setVisibility(View.GONE);
            viewCard.setVisibility(View.VISIBLE);
            bankAccountInput.setText(viewModel.accountNumber);
            // Puts each cursor at the end of the restored text, so editing continues after the
            // last character.
            bankAccountInput.setSelection(viewModel.accountNumber.length());
            ifscInput.setText(viewModel.ifscCode);
            ifscInput.setSelection(viewModel.ifscCode.length());
            upiInput.setText(viewModel.upiId);
            upiInput.setSelection(viewModel.upiId.length());
            SettingsCache.getInstance().getPaymentLink();
            paymentLinkLayout.setVisibility(View.GONE);
            paymentLinkLabel.setVisibility(View.GONE);
        } else {
            infoCard.setVisibility(View.VISIBLE);
            inputCard.setVisibility(View.VISIBLE);
            viewCard.setVisibility(View.GONE);
            // The input branch relies on updatePaymentMode to show the fields for the current
            // mode; paymentMode must hold a value, because it is unboxed to int.
            updatePaymentMode(viewModel.getPaymentMode().getValue());
            paymentLinkLayout.setVisibility(View.GONE);
            paymentLinkLabel.setVisibility(View.GONE);
        }
    }
}
