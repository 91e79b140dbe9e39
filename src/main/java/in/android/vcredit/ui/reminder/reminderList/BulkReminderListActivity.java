/*
 * Shows parties for bulk payment reminders and sends reminder SMS to the ones picked. initViews
 * wires up the list, the search field and the buttons, and it enables the select-all box and the
 * SMS button only when viewModel.getIsIndia() is true. observeViewModel pushes the party list, the
 * per-party totals and the select-all state from ReminderListViewModel into ReminderListAdapter.
 * The adapter owns the selection map, and the SMS button hands it back to the view model for
 * checking and sending. A stored counter decides whether the collect-payment dialog comes before a
 * send, and a RESULT_OK from PaymentActivity resumes the send through onActivityResult.
 */
package in.android.vcredit.ui.reminder.reminderList;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.a.Party;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.ui.e.BaseActivity;
import in.android.vcredit.ui.custom.DividerItemDecoration;
import in.android.vcredit.ui.payment.PaymentActivity;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.ShareHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BulkReminderListActivity extends BaseActivity<ReminderListViewModel> {

    private View viewToolbar;
    private TextView titleView;

    private RecyclerView partyList;
    private TextView searchField;
    private TextView emptyPhoneMessage;
    private CheckBox selectAllCheckBox;
    private Button sendSmsButton;
    private ReminderListAdapter reminderAdapter;

    private TextView asteriskView;
    /**
     * Stays empty unless readIntentExtras finds "extra_is_from_notification" in the intent, and it
     * is always handed to the view model as the notification source.
     */
    private String notificationExtra = "";


    @Override
    protected int getLayoutId() {
        return R.layout.activity_payment_reminder_list;
    }

    @Override
    protected void initViewModel() {
        AnalyticsTracker.trackSimpleEvent("BULK_REMINDER_SCREEN_OPEN");
        viewModel = ViewModelProviders.of(this).get(ReminderListViewModel.class);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initViews() {
        super.initViews();

        viewToolbar = findViewById(R.id.viewToolbar);
        titleView = findViewById(R.id.tvTitle);
        partyList = findViewById(R.id.rvPartyList);
        searchField = findViewById(R.id.etSearchIcon);
        sendSmsButton = findViewById(R.id.btnSensSMS);
        selectAllCheckBox = findViewById(R.id.chkSelectAllContact);
        emptyPhoneMessage = findViewById(R.id.tvEmptyPhoneNoMessage);
        asteriskView = findViewById(R.id.tvAsterick);

        emptyPhoneMessage.setText(getString(R.string.phone_number_is_not_present_for_these_parties,
                ShareHelper.getCustomerLabel(true).toLowerCase()));

        viewToolbar.setOnClickListener(this);

        sendSmsButton.setText(getString(R.string.text_btn_sms_selected_parties, ShareHelper.getCustomerLabel(true)));
        // The adapter starts empty and is filled by the party list observer. getIsIndia() also
        // serves as its selection mode, so India gets checkbox rows and other regions get
        // share-icon rows.
        reminderAdapter = new ReminderListAdapter(new ArrayList<>(), this, viewModel.getIsIndia());
        partyList.setAdapter(reminderAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, 1);
        dividerItemDecoration.setColor(ContextCompat.getColor(this, R.color.grey_shade_seven));
        partyList.addItemDecoration(dividerItemDecoration);
        partyList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            selectAllCheckBox.setButtonDrawable(android.R.color.transparent);
        }

        if (viewModel.getIsIndia()) {
            selectAllCheckBox.setVisibility(View.VISIBLE);
            sendSmsButton.setVisibility(View.VISIBLE);
            sendSmsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // validateSelection receives the adapter's live map, and nothing is sent or
                    // stored when it returns false.
                    if (viewModel.validateSelection(reminderAdapter.getSelectedAmounts())) {
                        // The counter persists in AppPreferences. At 0 the first checked send
                        // moves it to 1 and goes ahead. At 1, an Indian user without bank details
                        // has it moved to 2 and sees the dialog instead. At 2, or at 1 with bank
                        // details saved, the send goes straight through, so this handler does not
                        // show the dialog again once the counter reaches 2.
                        int bulkReminderSate = AppPreferences.getInstance().getInt("SP_BULK_REMINDER_STATE", 0);

                        // On the second bulk send, offer payment collection once before sending
                        if (bulkReminderSate == 1 && ShareHelper.isIndianUser()
                                && !SettingsCache.getInstance().hasBankDetails()) {
                            // The counter moves to 2 before the dialog opens, so closing the
                            // dialog without choosing still uses up its one showing.
                            AppPreferences.getInstance().setInt("SP_BULK_REMINDER_STATE", 2);
                            DialogHelper.showCollectPaymentDialog(BulkReminderListActivity.this, new DialogHelper.DialogActionListener() {
                                @Override
                                public void onPrimaryClick() {
                                    Intent intent = new Intent(BulkReminderListActivity.this, PaymentActivity.class);
                                    // The send then waits for onActivityResult, which goes ahead
                                    // only if PaymentActivity returns RESULT_OK.
                                    startActivityForResult(intent, 1015);
                                }

                                @Override
                                public void onSecondaryClick() {
                                    sendSmsToParties();
                                }
                            });
                            // Returns here so the only sends on this path come from the dialog's
                            // secondary button or from a successful payment result.
                            return;
                        } else if (bulkReminderSate == 0) {
                            AppPreferences.getInstance().setInt("SP_BULK_REMINDER_STATE", 1);
                        }
                        sendSmsToParties();
                    }
                }
            });
            // The hint about parties without phone numbers is checked once, when the views are
            // built, and is not refreshed when the list changes.
            if (viewModel.hasPartiesWithoutPhoneNumber()) {
                asteriskView.setVisibility(View.VISIBLE);
                emptyPhoneMessage.setVisibility(View.VISIBLE);
            } else {
                asteriskView.setVisibility(View.GONE);
                emptyPhoneMessage.setVisibility(View.GONE);
            }

            selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view model is told first, and its observer echoes the value back to this
                    // checkbox. The adapter then clears its map and rebinds every row with the new
                    // flag.
                    viewModel.setSelectAllChecked(selectAllCheckBox.isChecked());
                    reminderAdapter.setSelectAll(selectAllCheckBox.isChecked());
                }
            });
        } else {
            // INVISIBLE keeps the checkbox's space in the layout, while GONE frees the space of
            // the button and the message.
            selectAllCheckBox.setVisibility(View.INVISIBLE);
            sendSmsButton.setVisibility(View.GONE);
            emptyPhoneMessage.setVisibility(View.GONE);
        }

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The keyword reaches the view model on every change, including the empty string
                // after the field is cleared.
                viewModel.setSearchKeyword(s != null ? s.toString() : "");
                if (!TextUtils.isEmpty(s)) {
                    // The close icon appears on the right only while there is text. The field's
                    // touch listener clears the text only when drawable index 2 is present, so
                    // tapping that spot does nothing when the field is empty.
                    searchField.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_search,
                            0,
                            R.drawable.ic_close,
                            0
                    );
                    // Rows come from viewModel.searchParties together with the keyword-search
                    // message. The else branch restores the full list with the
                    // no-receivable-balance message.
                    List<Party> mParties = viewModel.searchParties(s.toString());
                    reminderAdapter.updateItems(mParties, getString(R.string.ERROR_NOT_EXISTS_WITH_KEYWORD,
                            getString(R.string.label_party_lowercase)));
                } else {
                    searchField.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_search,
                            0,
                            0,
                            0
                    );
                    reminderAdapter.updateItems(viewModel.getPartyList().getValue(),
                            getString(R.string.ERROR_NO_PARTY_EXISTS_WITH_RECEIVABLE_BALANCE, ShareHelper.getCustomerLabel(false).toLowerCase()));
                }
            }
        });

        // A tap on the right-hand drawable of the title closes the screen
        titleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 is the right-hand drawable. A tap counts when x >= width -
                    // icon width - padding; for example, width 1080, icon 48 and padding 16 accept
                    // x >= 1016.
                    if (titleView.getCompoundDrawables()[2] != null)
                        if (motionEvent.getX() >= titleView.getWidth()
                                - titleView.getCompoundDrawables()[2].getBounds().width()
                                - titleView.getCompoundDrawablePadding()) {
                            onBackPressed();
                        }
                }
                // Returning true consumes every touch on the title, so no other click handling of
                // that view runs.
                return true;
            }
        });
        // A tap on the clear icon of the search field empties it
        searchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (searchField.getCompoundDrawables()[2] != null)
                        if (motionEvent.getX() >= searchField.getWidth()
                                - searchField.getCompoundDrawables()[2].getBounds().width()
                                - searchField.getCompoundDrawablePadding()) {
                            // Setting empty text triggers afterTextChanged above, which restores
                            // the full list and removes the close icon.
                            searchField.setText("");
                        }
                }
                // Returning false leaves the event to the field's own handling, so focus and
                // cursor placement still work.
                return false;
            }
        });

    }

    /**
     * Sends only while ShareHelper reports a network. Otherwise it shows a retry dialog whose
     * primary button calls this method again, so each retry checks the network afresh, and Cancel
     * does nothing.
     */
    private void sendSmsToParties() {
        if (ShareHelper.isNetworkAvailable(this)) {
            AnalyticsTracker.trackSimpleEvent("BULK_REMINDER_BUTTON_CLICKED_SEND_SMS");
            // Passes the adapter's own selection map, keyed by getPartyId() with the displayed
            // amount as value.
            viewModel.sendReminderSms(reminderAdapter.getSelectedAmounts(), getString(R.string.sending_sms));
        } else {
            DialogHelper.showAlertDialog(this,
                    getString(R.string.label_warning),
                    getString(R.string.message_no_internet_connectiivty),
                    getString(R.string.text_btn_retry),
                    getString(R.string.text_btn_cancel), new DialogHelper.DialogActionListener() {
                        @Override
                        public void onPrimaryClick() {
                            sendSmsToParties();
                        }

                        @Override
                        public void onSecondaryClick() {

                        }
                    }
            );
        }
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        // Each new list replaces the adapter's items through the two-argument updateItems, which
        // the adapter does not override.
        viewModel.getPartyList().observe(this, new Observer<List<Party>>() {
            @Override
            public void onChanged(List<Party> parties) {
                reminderAdapter.updateItems(parties,
                        getString(R.string.ERROR_NO_PARTY_EXISTS_WITH_RECEIVABLE_BALANCE, ShareHelper.getCustomerLabel(false).toLowerCase()));
            }
        });
        viewModel.getShouldClose().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                if (value) {
                    onBackPressed();
                }
            }
        });

        viewModel.getSelectAllChecked().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                // Keeps the checkbox in step with the view model, which the adapter updates when
                // single rows are checked or unchecked.
                selectAllCheckBox.setChecked(value);
            }
        });

        viewModel.getTotalsLiveData().observe(this, new Observer<Map<Integer, Double>>() {
            @Override
            public void onChanged(Map<Integer, Double> balanceMap) {
                // A null or empty map is replaced by a fresh empty HashMap because the adapter
                // copies it with putAll, which fails on null. For example, a map {7=200.0} adds
                // 200 to the shown amount of party 7, and an empty map clears all such extras.
                if (balanceMap != null && balanceMap.size() > 0) {
                    reminderAdapter.updateItems(viewModel.getPartyList().getValue(),
                            getString(R.string.ERROR_NO_PARTY_EXISTS_WITH_RECEIVABLE_BALANCE, ShareHelper.getCustomerLabel(false).toLowerCase()),
                            balanceMap);
                } else {
                    reminderAdapter.updateItems(viewModel.getPartyList().getValue(),
                            getString(R.string.ERROR_NO_PARTY_EXISTS_WITH_RECEIVABLE_BALANCE, ShareHelper.getCustomerLabel(false).toLowerCase()),
                            new HashMap<>());
                }
            }
        });
    }

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // The toolbar view, the title's right drawable and shouldClose all close the screen
        // through here. The transition is set right after finish so this exit uses the slide-down
        // animation.
        finish();
        overridePendingTransition(R.anim.stay_right_there, R.anim.activity_slide_down);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.viewToolbar:
                onBackPressed();
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected void readIntentExtras() {
        // When the extra is absent, notificationExtra keeps its empty default, and that default is
        // what reaches the view model.
        if (getIntent() != null) {
            if (getIntent().hasExtra("extra_is_from_notification")) {
                notificationExtra = getIntent().getStringExtra("extra_is_from_notification");
            }
        }
        viewModel.setNotificationSource(notificationExtra);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either request code with RESULT_OK resumes the send, and 1015 is the code this class
        // uses when it opens PaymentActivity. super runs afterwards in every case.
        if ((requestCode == 1014 || requestCode == 1015) && resultCode == Activity.RESULT_OK) {
            sendSmsToParties();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
