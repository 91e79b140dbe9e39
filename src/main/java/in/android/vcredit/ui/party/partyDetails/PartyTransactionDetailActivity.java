/*
 * Screen that shows one party's transactions, running balance and actions, built on a searchable
 * list base activity driven by PartyDetailsViewModel. The party id arrives in the launching intent
 * and is handed to the view model, whose LiveData streams of balance, interest sum, list items and
 * filter-cleared flags drive the header, the action buttons and the list. Clicks start other
 * screens for adding transactions, editing the party, sending PDFs, reminders, calls and chats.
 * Each started screen uses a request code, and onActivityResult reacts to those codes by
 * refreshing view model data or opening follow-up screens. Which entry buttons show depends on the
 * cached supplier-mode setting.
 */
package in.android.vcredit.ui.party.partyDetails;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.e.SharedStringHolder;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.ui.e.g.SearchableListActivity;
import in.android.vcredit.ui.custom.DividerItemDecoration;
import in.android.vcredit.ui.party.editMobileNumber.AddMobileNumberActivity;
import in.android.vcredit.ui.party.editParty.EditPartyActivity;
import in.android.vcredit.ui.payment.PaymentActivity;
import in.android.vcredit.ui.reminder.ScheduleReminderActivity;
import in.android.vcredit.ui.reminder.reminderMessage.ReminderMessageActivity;
import in.android.vcredit.ui.transaction.addTransaction.AddTransactionActivity;
import in.android.vcredit.ui.txn.list.TransactionAdapter;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.PermissionHelper;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.WhatsAppShare;

import java.util.List;

/**
 * Acts as its own click listener for every button and header view wired in initViews, and as the
 * adapter's action listener so per-transaction share taps come back through onShareClick.
 */
public class PartyTransactionDetailActivity extends SearchableListActivity<Transaction,
        PartyDetailsViewModel> implements View.OnClickListener, TransactionAdapter.OnTransactionActionListener {

    private TextView emptyTitleText, labelText;
    private ImageView iconImage;
    private TextView amountText, interestText, totalText;
    private TextView principalLabelText, interestLabelText, totalLabelText;
    private TextView additionSymbolText, equalSymbolText;
    private CardView bottomNavCard;
    private Button bottomGiveCreditButton, bottomReceiveCreditButton, bottomGivePaymentButton, bottomReceivePaymentButton;
    private Button giveCreditButton, takePaymentButton;
    private ImageButton remindButton, sendPdfButton, moreButton;
    private TextView remindLabel, sendPdfLabel;
    /**
     * Radio options inside the more-options popup; they are kept as fields because the balance and
     * sum observers enable, fade or hide them after the popup is built.
     */
    private RadioButton sendPdfRadio, scheduleReminderRadio;
    /**
     * Created once in setupMoreOptions, which initViews calls, so it must exist before onClick or
     * the radio listener touch it.
     */
    private PopupWindow moreOptionsPopup;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_party_transaction_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is read straight from the view model, so the party must already be selected by
        // the time this runs; a missing party id leaves whatever getPartyName returns.
        setToolbarTitle(viewModel.getPartyName());
        updateFilterVisibility();
        // The reminder icon is reused as an edit entry: it shows the edit drawable, and a tap on
        // ivReminderIcon opens EditPartyActivity in onClick.
        setReminderIcon(true, R.drawable.ic_edit);
        setShareVisible(false);
        setLanguageSelectorVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, so edits made in screens started from here show
        // up without relying on their results.
        viewModel.reloadParty();
    }

    @Override
    protected void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(PartyDetailsViewModel.class);
    }

    @Override
    protected DividerItemDecoration createItemDecoration() {
        // The colour from grey_shade_seven is applied through configure, which sets the look of
        // the dividers drawn between rows.
        DividerItemDecoration decoration = new DividerItemDecoration(this, 1);
        decoration.configure(ContextCompat.getColor(this, R.color.grey_shade_seven), 0, true);
        return decoration;
    }

    @Override
    protected void initViews() {
        super.initViews();
        bottomNavCard = findViewById(R.id.lytBottomNavigation);
        emptyTitleText = findViewById(R.id.tvEmptyTitle);
        iconImage = findViewById(R.id.ivIcon);
        labelText = findViewById(R.id.tvLabel);
        amountText = findViewById(R.id.tvAmount);
        interestText = findViewById(R.id.tvInterest);
        totalText = findViewById(R.id.tvTotal);
        principalLabelText = findViewById(R.id.tvPrincipalLabel);
        interestLabelText = findViewById(R.id.tvInterestLabel);
        totalLabelText = findViewById(R.id.tvTotalLabel);
        additionSymbolText = findViewById(R.id.tvAdditionSymbol);
        equalSymbolText = findViewById(R.id.tvEqualSymbol);
        remindButton = findViewById(R.id.ivRemindParty);
        remindLabel = findViewById(R.id.tvRemindParty);
        sendPdfButton = findViewById(R.id.ivSendPdf);
        sendPdfLabel = findViewById(R.id.tvSendPdf);
        moreButton = findViewById(R.id.ivMore);
        bottomGiveCreditButton = findViewById(R.id.ivBottomGiveCredit);
        bottomGivePaymentButton = findViewById(R.id.ivBottomGivePayment);
        bottomReceiveCreditButton = findViewById(R.id.ivBottomReceiveCredit);
        bottomReceivePaymentButton = findViewById(R.id.ivBottomReceivePayment);
        takePaymentButton = findViewById(R.id.btnTakePayment);
        giveCreditButton = findViewById(R.id.btnGiveCredit);
        // Picks a different selector drawable for the sort toggle on API 21 and above than on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            sortToggle.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.selector_btn_filter_toggle));
        else
            sortToggle.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.selector_btn_filter_toggle_api_19));

        bottomGivePaymentButton.setOnClickListener(this);
        bottomGiveCreditButton.setOnClickListener(this);
        bottomReceiveCreditButton.setOnClickListener(this);
        bottomReceivePaymentButton.setOnClickListener(this);
        giveCreditButton.setOnClickListener(this);
        takePaymentButton.setOnClickListener(this);
        remindButton.setOnClickListener(this);
        toolbarText.setOnClickListener(this);
        sendPdfButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        reminderIcon.setOnClickListener(this);
        // Hides the bottom action buttons while the list scrolls with positive dy and shows them
        // again for any other scroll event, including dy of 0; the keyboard is dismissed on every
        // scroll callback.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ShareHelper.hideKeyboard(PartyTransactionDetailActivity.this);

                if (dy > 0)
                    setActionButtonsVisible(false);
                else
                    setActionButtonsVisible(true);
            }
        });
        // Builds the popup and its radio fields before updateHeader and before the observers
        // start, because those observers write to sendPdfRadio and scheduleReminderRadio.
        setupMoreOptions();
        updateHeader();
    }

    /**
     * Report type 4 and the party id go in the intent, while the share text is passed through
     * SharedStringHolder and must be stored before the activity starts so PdfPreviewActivity can
     * read it.
     */
    private void sendPdf() {
        AnalyticsTracker.trackSimpleEvent("PARTY_DETAIL_BUTTON_CLICKED_SEND_PDF");
        Intent intent = new Intent(this, PdfPreviewActivity.class);
        intent.putExtra("_extra_party_id", viewModel.getPartyId());
        intent.putExtra("extra_report_type", 4);
        SharedStringHolder.setStoredValue(viewModel.buildShareText());
        startActivity(intent);
    }

    /**
     * Opens the party-level reminder (reminder type 0) with the current total balance; request
     * code 1005 is shared with the edit screen, so both feed the same refresh branch in
     * onActivityResult.
     */
    private void openReminderMessage() {
        Intent activity = new Intent(this, ReminderMessageActivity.class);
        activity.putExtra("CLICK_SOURCE", "PARTY_DETAILS_SCREEN");
        activity.putExtra("_extra_reminder_type", 0);
        activity.putExtra("_extra_party_id", viewModel.getPartyId());
        activity.putExtra("_extra_party_balance", viewModel.getTotalBalance());
        startActivityForResult(activity, 1005);
        overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
    }


    private void updateHeader() {
        emptyTitleText.setText(getString(R.string.add_transactions_with, viewModel.getPartyName()));
        searchEdit.setHint(getString(R.string.label_search_amount_or_txn_note));

        // Supplier mode uses the four-button bottom card instead of the two inline buttons; the
        // same choice is repeated in setActionButtonsVisible, so a change to one must be mirrored
        // in the other.
        if (SettingsCache.getInstance().isSupplierModeEnabled()) {
            giveCreditButton.setVisibility(View.GONE);
            takePaymentButton.setVisibility(View.GONE);
            bottomNavCard.setVisibility(View.VISIBLE);
        } else {
            giveCreditButton.setVisibility(View.VISIBLE);
            takePaymentButton.setVisibility(View.VISIBLE);
            bottomNavCard.setVisibility(View.GONE);
        }
    }

    // Shows the party's picture when one is stored, hides the view otherwise
    protected void updateFilterVisibility() {
        // isFilterVisible returns true in this class, so this branch always runs here; a null
        // attachment hides the picture view and leaves it without a click listener.
        if (isFilterVisible()) {
            capturedImage.setVisibility(View.VISIBLE);
            Bitmap bitmap = viewModel.getAttachment();
            if (bitmap != null) {
                capturedImage.setVisibility(View.VISIBLE);
                capturedImage.setImageBitmap(bitmap);
                capturedImage.setOnClickListener(this);
            } else {
                capturedImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * true restores the mode-dependent layout, exactly as updateHeader sets it; false hides the
     * inline buttons and the bottom card together regardless of mode.
     */
    public void setActionButtonsVisible(boolean visible) {
        if (visible) {
            if (SettingsCache.getInstance().isSupplierModeEnabled()) {
                giveCreditButton.setVisibility(View.GONE);
                takePaymentButton.setVisibility(View.GONE);
                bottomNavCard.setVisibility(View.VISIBLE);
            } else {
                giveCreditButton.setVisibility(View.VISIBLE);
                takePaymentButton.setVisibility(View.VISIBLE);
                bottomNavCard.setVisibility(View.GONE);
            }
        } else {
            giveCreditButton.setVisibility(View.GONE);
            takePaymentButton.setVisibility(View.GONE);
            bottomNavCard.setVisibility(View.GONE);
        }
    }

    @Override
    protected void readIntentExtras() {
        // Without the extra no party is selected at all; the -1 default only applies if the extra
        // exists with a different type.
        if (getIntent() != null && getIntent().hasExtra("_extra_party_id")) {
            int partyId = getIntent().getIntExtra("_extra_party_id", -1);
            viewModel.selectParty(partyId);
        }
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        // The sign of the balance picks the header: positive shows to-receive and enables both the
        // remind button and the schedule-reminder option, negative shows to-pay, and zero shows
        // balance-clear, with reminders disabled in both of those cases.
        viewModel.getBalance().observe(this, (Observer<Double>) balance -> {
            amountText.setText(AmountFormatter.formatAmount(balance));

            // Example: a balance of 250.0 takes this branch, while -250.0 or 0.0 fall through to
            // the disabled reminder states below.
            if (balance > 0) {
                iconImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_receive));
                labelText.setText(getString(R.string.label_to_receive));
                remindButton.setEnabled(true);
                remindButton.setAlpha(1.0f);
                remindButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_reminder));
                scheduleReminderRadio.setAlpha(1.0f);
                scheduleReminderRadio.setEnabled(true);
            } else if (balance < 0) {
                iconImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_to_pay));
                labelText.setText(getString(R.string.label_to_pay));
                remindButton.setEnabled(false);
                remindButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_reminder_disabled));
                scheduleReminderRadio.setAlpha(0.4f);
                scheduleReminderRadio.setEnabled(false);
            } else {
                iconImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_swap_horiz));
                labelText.setText(getString(R.string.label_balance_clear));
                remindButton.setEnabled(false);
                remindButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_reminder_disabled));
                scheduleReminderRadio.setAlpha(0.4f);
                scheduleReminderRadio.setEnabled(false);
            }
        });

        // When the value is null or 0 the plain balance layout is used; otherwise the principal
        // plus interest equals total breakdown is shown, with this value in interestText and
        // getTotalBalance in totalText.
        viewModel.getSumLiveData().observe(this, (Observer<Double>) total -> {
            if (total == null || total == 0) {
                principalLabelText.setVisibility(View.GONE);
                interestLabelText.setVisibility(View.GONE);
                totalLabelText.setVisibility(View.GONE);
                additionSymbolText.setVisibility(View.GONE);
                equalSymbolText.setVisibility(View.GONE);
                interestText.setVisibility(View.GONE);
                totalText.setVisibility(View.GONE);
                // With no breakdown, the inline PDF and remind buttons are visible, so the popup's
                // PDF option and the toolbar share icon are hidden to avoid duplicates.
                sendPdfButton.setVisibility(View.VISIBLE);
                sendPdfLabel.setVisibility(View.VISIBLE);
                remindButton.setVisibility(View.VISIBLE);
                remindLabel.setVisibility(View.VISIBLE);
                amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
                sendPdfRadio.setVisibility(View.GONE);
                setShareVisible(false);
            } else {
                principalLabelText.setVisibility(View.VISIBLE);
                interestLabelText.setVisibility(View.VISIBLE);
                totalLabelText.setVisibility(View.VISIBLE);
                additionSymbolText.setVisibility(View.VISIBLE);
                equalSymbolText.setVisibility(View.VISIBLE);
                interestText.setVisibility(View.VISIBLE);
                totalText.setVisibility(View.VISIBLE);
                // The breakdown takes the space of the inline PDF and remind buttons, so PDF moves
                // into the popup and the toolbar share icon (ivShareIcon) becomes the reminder
                // entry handled in onClick.
                sendPdfButton.setVisibility(View.GONE);
                sendPdfLabel.setVisibility(View.GONE);
                remindButton.setVisibility(View.GONE);
                remindLabel.setVisibility(View.GONE);
                // The amount text shrinks from 20sp to 16sp so it fits beside the breakdown.
                amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                interestText.setText(AmountFormatter.formatAmount(total));
                totalText.setText(AmountFormatter.formatAmount(viewModel.getTotalBalance()));
                sendPdfRadio.setVisibility(View.VISIBLE);
                setShareIcon(true, R.drawable.ic_reminder);
            }
        });

        // Only a true value restores the unfiltered title, picture and empty-state text; false is
        // ignored.
        viewModel.getFilterCleared().observe(this, (Observer<Boolean>) aBoolean -> {
            if (aBoolean) {
                setToolbarTitle(viewModel.getPartyName());
                updateFilterVisibility();
                emptyTitleText.setText(getString(R.string.add_transactions_with, viewModel.getPartyName()));
            }
        });
    }

    @Override
    protected int getEmptyMessageId() {
        return R.string.label_transaction_lowercase;
    }

    @Override
    protected void setupChildViews() {
        // The adapter starts from the items LiveData's current value, which may be empty or null
        // at this point; later lists arrive through onItemsLoaded and updateItems.
        adapter = new TransactionAdapter(
                this,
                viewModel.getItems().getValue(),
                viewModel.isPartyActive(),
                0
        );
    }

    @Override
    protected int getSortLayoutId() {
        return R.layout.layout_transaction_filter_option;
    }

    protected boolean isTitleEnabled() {
        return false;
    }

    // Uses the base toolbar (party name, picture, edit and share icons) with a back icon
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected void onItemsLoaded(List<Transaction> items) {
        // A null list and an empty list are treated alike, showing the empty layout and leaving
        // the adapter's contents unchanged.
        if (items != null && items.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
            // The not-found message is built from getEmptyMessageId, so changing that string
            // changes the message the adapter receives too.
            adapter.updateItems(items, getString(R.string.ERROR_NOT_EXISTS, getString(getEmptyMessageId())), viewModel.isPartyActive());
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupMoreOptions() {
        // The radio group acts as a menu: every handled option dismisses the popup before doing
        // its work.
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_party_more_option, null);
        sendPdfRadio = contentView.findViewById(R.id.btnSendPdf);
        RadioButton settleFullyRadio = contentView.findViewById(R.id.btnSettleFully);
        scheduleReminderRadio = contentView.findViewById(R.id.btnScheduleReminder);
        RadioGroup radioGroup = contentView.findViewById(R.id.rgPartyMoreAction);
        // The listener fires only when the checked id changes, which is why the chosen button is
        // unchecked again at the end.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton clickedRadio = group.findViewById(checkedId);
            switch (checkedId) {
                case R.id.btnSendPdf:
                    moreOptionsPopup.dismiss();
                    sendPdf();
                    break;
                case R.id.btnScheduleReminder:
                    AnalyticsTracker.trackSimpleEvent("PARTY_DETAIL_BUTTON_CLICKED_SCHEDULE_REMINDER");
                    moreOptionsPopup.dismiss();
                    // The reminder screen opens only when the payment reminder setting is on;
                    // otherwise a toast asks the user to enable it.
                    if (SettingsCache.getInstance().isPaymentReminderEnabled()) {
                        Intent intent = new Intent(PartyTransactionDetailActivity.this, ScheduleReminderActivity.class);
                        intent.putExtra("_extra_party_id", viewModel.getPartyId());
                        intent.putExtra("_extra_party_balance", viewModel.getTotalBalance());
                        startActivityForResult(intent, 1010);
                        overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
                    } else {
                        Toast.makeText(this, getString(R.string.please_enable_payment_reminder_setting), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.btnSettleFully:
                    moreOptionsPopup.dismiss();
                    AnalyticsTracker.trackSimpleEvent("PARTY_DETAIL_BUTTON_CLICKED_SETTLE_FULLY");
                    // The transaction type comes from the sign of the total balance and the mode:
                    // positive always uses 0; negative uses 2 in supplier mode and 3 otherwise;
                    // zero shows the already-settled toast. Example: a balance of -500 in supplier
                    // mode starts type 2 with the balance attached for settling. A null balance
                    // does nothing.
                    Double balance = viewModel.getTotalBalance();
                    if (balance != null) {
                        if (SettingsCache.getInstance().isSupplierModeEnabled()) {
                            if (balance > 0) {
                                startAddTransaction(0, true);
                            } else if (balance < 0) {
                                startAddTransaction(2, true);
                            } else {
                                showToast(getString(R.string.balance_is_already_settled));
                            }
                        } else {
                            if (balance > 0) {
                                startAddTransaction(0, true);
                            } else if (balance < 0) {
                                startAddTransaction(3, true);
                            } else {
                                showToast(getString(R.string.balance_is_already_settled));
                            }
                        }
                    }
                    break;
                case R.id.btnPhoneCall:
                    AnalyticsTracker.trackSimpleEvent("PARTY_DETAIL_BUTTON_CLICKED_CALL");
                    moreOptionsPopup.dismiss();
                    // The call path runs only when requestPermission returns false; 1006 is the
                    // request code passed for the CALL_PHONE permission.
                    if (!PermissionHelper.requestPermission(Manifest.permission.CALL_PHONE, "",
                            1006, this)) {
                        // An empty value from getPartyAddress opens AddMobileNumberActivity under
                        // code 1010, whose OK result calls refreshAddress; otherwise that value is
                        // dialled.
                        if (TextUtils.isEmpty(viewModel.getPartyAddress())) {
                            Intent intent = new Intent(PartyTransactionDetailActivity.this, AddMobileNumberActivity.class);
                            intent.putExtra("_extra_party_id", viewModel.getPartyId());
                            startActivityForResult(intent, 1010);
                            overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
                        } else {
                            callPhone(viewModel.getPartyAddress());
                        }
                    }
                    break;
                case R.id.btnChatOnWhatsApp:
                    AnalyticsTracker.trackSimpleEvent("PARTY_DETAIL_BUTTON_CLICKED_CHAT");
                    moreOptionsPopup.dismiss();
                    // Passes the same getPartyAddress value that the call option dials.
                    WhatsAppShare.shareViaWhatsApp(this, viewModel.getPartyAddress());
                    break;
            }
            // Clears the selection so the same option can fire again the next time the popup
            // opens.
            clickedRadio.setChecked(false);
        });
        // The popup is 200dp wide, wraps its height and is focusable, so it takes input while
        // shown and closes on an outside touch.
        moreOptionsPopup = new PopupWindow(contentView, ShareHelper.dpToPx(200, this), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            moreOptionsPopup.setElevation(10);
        moreOptionsPopup.setOutsideTouchable(true);
        moreOptionsPopup.setClippingEnabled(false);
        moreOptionsPopup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_curved_rect_white_filter));
        // Every touch resets the more button to its normal background, marking the popup as
        // closing; returning false lets the popup handle the touch as usual.
        moreOptionsPopup.setTouchInterceptor((v, event) -> {
            moreButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_curved_rect_white_filter));
            return false;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case matches a request code used by a startActivityForResult call from this screen;
        // super is still called afterwards for every code.
        switch (requestCode) {
            case 1010:
                if (resultCode == Activity.RESULT_OK) {
                    viewModel.refreshAddress();
                }
                break;
            case 1005:
                // Code 1005 comes from both the edit screen and the reminder message screen;
                // refreshParty runs only when the result carries the update flag, and that flag's
                // value is passed on.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("_extra_update_party_details")) {
                    boolean syncRequired = data.getBooleanExtra("_extra_update_party_details", false);
                    viewModel.refreshParty(syncRequired);
                }
                break;
            case 1011:
                if (resultCode == Activity.RESULT_OK) {
                    // After an added transaction, the collect-payment dialog is offered only when
                    // the result asks for payment details and ShareHelper.isIndianUser returns
                    // true.
                    if (data != null && data.hasExtra("extra_ask_for_payment_details") && data.getBooleanExtra("extra_ask_for_payment_details", false)) {
                        if (ShareHelper.isIndianUser())
                            DialogHelper.showCollectPaymentDialog(PartyTransactionDetailActivity.this, new DialogHelper.DialogActionListener() {
                                @Override
                                public void onPrimaryClick() {
                                    Intent collectPayment = new Intent(PartyTransactionDetailActivity.this, PaymentActivity.class);
                                    startActivity(collectPayment);
                                }

                                @Override
                                public void onSecondaryClick() {
                                    //No Action
                                }
                            });
                    }
                }
                break;
            case 1013:
                if (resultCode == Activity.RESULT_OK) {
                    // Reopens the transaction reminder for the id previously stored with
                    // setFilterType in onShareClick.
                    openTransactionReminder(viewModel.getFilterType());
                }
                break;
            case 1014:
                if (resultCode == Activity.RESULT_OK) {
                    openReminderMessage();
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Cases that end in return skip super.onClick, while those ending in break, along with
        // unmatched ids, still pass the click to the base class.
        switch (v.getId()) {
            // Inline and bottom buttons share types: give credit uses 3, take payment and bottom
            // receive payment use 0, bottom give payment uses 2 and bottom receive credit uses 1.
            case R.id.btnGiveCredit:
            case R.id.ivBottomGiveCredit:
                startTransaction(3);
                break;
            case R.id.btnTakePayment:
            case R.id.ivBottomReceivePayment:
                startTransaction(0);
                break;
            case R.id.ivBottomGivePayment:
                startTransaction(2);
                break;
            case R.id.ivBottomReceiveCredit:
                startTransaction(1);
                break;
            // The edit-styled reminder icon, the picture and the toolbar title all open the party
            // editor under request code 1005.
            case R.id.ivReminderIcon:
            case R.id.ivImage:
            case R.id.tvToolbarText:
                AnalyticsTracker.trackSimpleEvent("PARTY_DETAIL_BUTTON_CLICKED_EDIT");
                Intent editPartyActivity = new Intent(this, EditPartyActivity.class);
                editPartyActivity.putExtra("_extra_party_id", viewModel.getPartyId());
                startActivityForResult(editPartyActivity, 1005);
                overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
                return;
            case R.id.ivRemindParty:
            case R.id.ivShareIcon:
                openReminderMessage();
                return;
            case R.id.ivMore:
                AnalyticsTracker.trackSimpleEvent("PARTY_DETAIL_BUTTON_CLICKED_MORE");
                // A tap while the popup shows only resets the button background, since the
                // focusable popup dismisses itself on that outside touch; otherwise it is shown
                // below the button, offset by 10 on each axis, aligned to the end on API 19 and
                // above.
                if (moreOptionsPopup.isShowing()) {
                    moreButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_curved_rect_white_filter));
                } else {
                    moreButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_curved_rect_grey_filter));
                    if (Build.VERSION.SDK_INT >= 19) {
                        moreOptionsPopup.showAsDropDown(v, 10, 10, Gravity.END);
                    } else {
                        moreOptionsPopup.showAsDropDown(v, 10, 10);
                    }
                }
                break;
            case R.id.ivSendPdf:
                sendPdf();
                break;
            case R.id.viewGradeOut:
                onBackPressed();
                break;
        }
        super.onClick(v);
    }

    /**
     * Entry from the plain buttons, which never attach the balance; the settle option calls
     * startAddTransaction directly with true.
     */
    private void startTransaction(int paymentType) {
        startAddTransaction(paymentType, false);
    }

    public void callPhone(String number) {
        // ACTION_CALL places the call directly rather than opening the dialer, so it needs the
        // CALL_PHONE permission that the popup's call option requests first.
        Intent dialIntent = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + number));
        startActivity(dialIntent);
    }

    private void startAddTransaction(int paymentType, boolean autoSettle) {
        Intent addTransActivity = new Intent(this, AddTransactionActivity.class);
        addTransActivity.putExtra("_extra_txn_type", paymentType);
        addTransActivity.putExtra("_extra_party_id", viewModel.getPartyId());
        addTransActivity.putExtra("CLICK_SOURCE", "PARTY_DETAILS_SCREEN");
        // The balance extra is added only for settle requests, so the add screen receives it only
        // when settling.
        if (autoSettle) {
            addTransActivity.putExtra("_extra_party_balance", viewModel.getTotalBalance());
        }
        // Code 1011 leads to the collect-payment check in onActivityResult.
        startActivityForResult(addTransActivity, 1011);
        overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
    }

    private void openTransactionReminder(int txnId) {
        // The transaction is loaded from the database by id; if none is found nothing opens and no
        // message is shown.
        Transaction txn = DatabaseHelper.getInstance().getTransaction(txnId);
        if (txn != null) {
            Intent intentMessage = new Intent(this, ReminderMessageActivity.class);
            intentMessage.putExtra("CLICK_SOURCE", "PARTY_DETAILS_SCREEN");
            intentMessage.putExtra("_extra_reminder_type", 1);
            // The Transaction object itself is put in the intent, which requires it to be
            // Serializable or Parcelable.
            intentMessage.putExtra("_extra_transaction_reminder_model", txn);
            intentMessage.putExtra("_extra_party_balance", viewModel.getTotalBalance());
            startActivity(intentMessage);
            overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
        }
    }

    @Override
    public void onShareClick(int position, int txnId) {
        // The position is kept in the view model so a later 1013 result can repeat the same lookup
        // through getFilterType.
        viewModel.setFilterType(position);
        openTransactionReminder(position);
    }

    protected boolean isFilterVisible() {
        return true;
    }
}
